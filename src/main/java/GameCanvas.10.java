import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

	// Runs one frame: the active special mode first, then the regular entity update.
	private static void updateState()
	{
		// Modes that set syncCam tick only flagged entities and return. Modes that break without
		// it fall through to the regular update below. Modes that return skip both, including
		// animFrame++.
		if(branchFlag != 0)
		{
			boolean syncCam = false;

			switch(branchFlag)
			{
				default:
					break;

				case 4: // '\004'
					// Adds 50 a frame, so the fade from 0 passes 255 on the sixth frame (300).
					if((fadeLevel += 50) > 255)
					{
						if(progress == 0)
						{
							setStage((byte)0, 0);
							if(checkpoint != null)
								checkpoint.handle(player2, 1, 0, 0, 0);
							break;
						}
						brightness = 254;
						setStage((byte)5, progress);
						// Assigned after setStage so stage 5 starts from 255.
						fadeLevel = 255;
						if(progress > 0)
						{
							findEntity(progress).update();
							syncCam = true;
						}
						break;
					}
					brightness = fadeLevel;
					syncCam = true;
					break;

				case 12: // '\f'
				{
					Actor leader = player2.owner;
					Actor target = leader.owner;
					player2.countdown = 0;
					if(fadeLevel > 8 && isKeyTapped(16416))
					{
						player2.setAnimation(252);
						fadeLevel = 0;
					}
					// Positions are 8-bit fixed point: 3072 is 12 px, 9216 is 36 px and 1024 is 4
					// px.
					boolean shortLead = progress < flags[13] - 6;
					if(target.timer == 0)
					{
						if(shortLead)
						{
							if(leader.posX - target.posX < 3072)
								leader.setState(31);
						} else
						if(leader.posX - target.posX < 9216)
							leader.setState(31);
					}
					if(!shortLead && Math.abs(target.posX - leader.posX) <= 3072)
					{
						target.setAnimation(4);
						target.spin += flags[13] << 8;
						target.timer = 180;
					}
					if(leader.state == 31 && (leader.flags & 0x10000000) != 0)
						leader.setState(1);
					player2.refreshTarget();
					if(target.isAt(player2.target))
					{
						// Timer still at 180 means the boost set this frame was not used up, so
						// flags[13] rises.
						if(target.timer == 180)
							flags[13]++;
						target.timer = 0;
						progress = randomRange(0, 9);
					}
					fadeLevel++;
					boolean finished = false;
					if(target.posX - leader.posX > 1024)
					{
						flags[20] = 2;
						finished = true;
					} else
					if(player2.posX - target.posX > 1024)
					{
						flags[20] = 1;
						finished = true;
					}
					if(finished)
					{
						setStage((byte)0, 0);
						target.setActive(true);
						player2.setAnimation(0);
						executeBlock(player2.owner.nextScene, 1, player2);
					}
					break;
				}

				case 5: // '\005'
					syncCam = true;
					if(bonusTimer >= 0)
					{
						brightness = 255;
						// Holds full brightness until fadeLevel passes 271, about 16 frames from
						// 255, then fades out.
						if(++fadeLevel > 271)
						{
							bonusTimer = -1;
							fadeLevel = 255;
						}
					} else
					{
						// Level 31 fades at 12 a frame instead of 50 and does not tick entities
						// meanwhile.
						if(currentLevel2 == 31)
						{
							syncCam = false;
							fadeLevel -= 12;
						} else
							fadeLevel -= 50;
						if(fadeLevel < 0)
						{
							syncCam = false;
							brightness = 0;
							setStage((byte)0, 0);
						} else
						{
							brightness = fadeLevel;
						}
					}
					break;

				case 23: // '\027'
				{
					if(progress == 8 && animFrame % 5 == 0)
					{
						startShake(4);
						enqueue(1, -1, 30, 7, 0, camX + randomRange(40, 200), camY - 5);
					}
					player2.statusText = animFrame;
					// Each frame adds 83 and each counted tap subtracts 83, so tapping pushes the
					// window back. Frame gaps 4 to 27 give 332 to 2241 (inside 300..2300), and the
					// effect ends from gap 43 (3569 >= 3500).
					int elapsed = (animFrame - player2.kills) * 83;
					if(progress == 7)
					{
						if(animFrame % 2 == 0)
						{
							int markerY = ((player2.posY - player2.posZ) >> 8) - 56;
							if(player2.owner != null && player2.owner.type == 32)
								markerY = player2.owner.posY >> 8;
							enqueue(1, player2.level, 16, 4, 0, player2.posX >> 8, markerY);
						}
						if(elapsed > 300 && elapsed < 2500 && isKeyTapped(16416))
							player2.kills++;
					}
					if(elapsed < 3500 && (progress != 5 || elapsed < 2300))
					{
						if(elapsed > 300 && elapsed < 2300)
						{
							if(progress == 5)
							{
								if(animFrame % 3 == 0)
								{
									for(int i = 0; i < 4; i++)
									{
										Actor spark = createEntity(11, 43, player2.posX, player2.posY);
										spark.timer = i * 90;
										// The shift binds after the addition, so this is (40*k +
										// 40) << 8. For elapsed 830: k = 530/83/3 = 2, giving a
										// radius of 120 px, or 30720.
										int radius = 40 * ((elapsed - 300) / 83 / 3) + 40 << 8;
										spark.posX = spark.projectX(radius);
										spark.posY = spark.projectY(radius);
										spark.image = Actor.imageFor(131);
										spark.flags &= ~0x10;
										spark.owner = player2;
										spark.setAnimation(556);
									}

								}
								break;
							}
							if(progress != 6 && progress != 7 && progress != 8)
								break;
							// Progress 6 drops two per frame, 7 and 8 one each. Coordinates are
							// fixed point, since << binds after +.
							for(int i = 0; i < (progress != 6 ? 1 : 2); i++)
							{
								int dropX = camX + randomRange(0, 240) << 8;
								int dropY = camY + randomRange(0, 320) << 8;
								if(progress == 8)
									Actor.spawnAt(player2, dropX, dropY, 0xa0000);
								else
								{
									// Starts at the camera's top row and heads for the random
									// dropY stored in targetX.
									Actor drop = createEntity(35, 5, dropX, camY << 8);
									drop.targetX = dropY;
									drop.owner = player2;
									drop.timer = 90;
									if(progress == 6)
										drop.image = Actor.imageFor(59);
									else
										drop.image = Actor.imageFor(60);
									drop.flags &= ~0x10;
									drop.setAnimation(106);
								}
							}

						}
						break;
					}
					if(progress != 5)
					{
						int damage = 1;
						if(progress == 6)
							damage = 4;
						else
						if(progress == 7)
							damage = 5;
						else
						if(progress == 8)
							damage = 10;
						for(int i = 0; i < effectList.size(); i++)
						{
							Entity entity = (Entity)effectList.elementAt(i);
							if((entity instanceof Pickup) && entity.type != 1 && Entity.intersects(entity.getSolidBox(), filterIds))
							{
								((Pickup)entity).respawnTime = -1L;
								// Damage rides in bits 8 and up of the last argument, e.g.
								// progress 8 gives 0x20000 | 0xA00 = 0x20A00.
								entity.handle(player2, 0, 0, 0, 0x20000 | (damage << 8));
							}
						}

					}
					player2.statusText = animFrame - 5;
					setStage((byte)0, 0);
					break;
				}

				case 9: // '\t'
					updateCamera();
					// Returns without animFrame++ or the regular update until both counters reach
					// 0.
					if(powerupTimer == 0 && fireCooldown == 0)
						setStage((byte)0, 0);
					return;

				case 11: // '\013'
				{
					fadeLevel++;
					int optionCount = 0;
					boolean hasCancel = false;
					for(int i = 0; i < animDurations[animIndices[activeSlot]]; i++)
					{
						short opcode = getValue(activeSlot, i, 0);
						if(opcode == 14 || opcode == 15)
						{
							if(optionCount == choice)
							{
								if(opcode == 14)
								{
									// Opcode 14 writes column 2 minus 10 and column 3 plus 4 into
									// columns 4 and 5 of the slot's last row.
									setValue(activeSlot, animDurations[animIndices[activeSlot]] - 1, 4, getValue(activeSlot, i, 2) - 10);
									setValue(activeSlot, animDurations[animIndices[activeSlot]] - 1, 5, (getValue(activeSlot, i, 3) - 1) + 5);
								} else
								if(opcode == 15)
								{
									// Opcode 15 copies four values from column 1 of the option's
									// row into column 1 of the last row.
									System.arraycopy(animDurations, computeOffset(activeSlot, i, 1), animDurations, computeOffset(activeSlot, animDurations[animIndices[activeSlot]] - 1, 1), 4);
								}
							}
							optionCount++;
						}
						if(opcode == 16)
							hasCancel = true;
					}

					if(optionCount > 0 && isKeyTapped(5140))
					{
						// Choice wraps at both ends. Every branch of this case returns, so the
						// menu never falls into the regular update.
						choice--;
						if(choice < 0)
						{
							choice = optionCount - 1;
							return;
						}
					} else
					if(optionCount > 0 && isKeyTapped(10560))
					{
						choice++;
						if(choice >= optionCount)
						{
							choice = 0;
							return;
						}
					} else
					if(hasCancel && isKeyTapped(0x10000))
					{
						setStage((byte)0, 0);
						activeSlot = -1;
						// keyStates holds 10 entries. A push needs stackTop below 9, or the store
						// throws. The byte cast keeps only the low 8 bits of flags[255].
						keyStates[++stackTop] = (byte)flags[255];
						flags[255] = -1;
						if(checkpoint != null)
						{
							checkpoint.handle(player2, 1, 0, 0, 0);
							return;
						}
					} else
					if(autoRepeat || fadeLevel > 4 && isKeyTapped(49184))
					{
						setStage((byte)0, 0);
						activeSlot = -1;
						if(optionCount > 0)
						{
							keyStates[++stackTop] = (byte)flags[255];
							flags[255] = (short)choice;
						}
						if(checkpoint != null)
							checkpoint.handle(player2, 1, 0, 0, 0);
						nextState = 2;
					}
					return;
				}

				case 13: // '\r'
					fadeLevel++;
					activeSlot = 6;
					if(player2.heldItem != null)
					{
						setValue(activeSlot, 4, 1, player2.heldItem.weapon.frameIndex);
						setValue(activeSlot, 4, 2, player2.heldItem.state);
						setValue(activeSlot, 3, 2, 40);
					} else
					{
						setValue(activeSlot, 4, 2, -1);
					}
					setValue(activeSlot, 2, 1, -1);
					setValue(activeSlot, 3, 1, progress);
					if(player2.mode == 131 && Scene.pendingItem != -1)
					{
						activeSlot = 52;
						if(isKeyTapped(8) && Scene.pendingItem >= 230 && Scene.pendingItem <= 237)
						{
							setStage((byte)0, 0);
							activeSlot = -1;
							Scene.pendingItem = -1;
							setScene(12);
							break;
						}
					}
					if(autoRepeat || fadeLevel > 4 && tickCounter(activeSlot, 3, getValue(activeSlot, 3, 1)) != 0)
					{
						setStage((byte)0, 0);
						activeSlot = -1;
						// Each pickup range fills its flag only while that flag is still 0; a
						// later item in the same range is not stored.
						if(Scene.pendingItem >= 99 && Scene.pendingItem < 128 && flags[216] == 0)
						{
							player2.setAnimation(0);
							flags[216] = (short)Scene.pendingItem;
							loadPlayerStats();
							player2.save();
						}
						if(Scene.pendingItem >= 157 && Scene.pendingItem < 163 && flags[218] == 0)
						{
							flags[218] = Scene.pendingItem;
							loadPlayerStats();
							player2.save();
						}
						Scene.pendingItem = -1;
						if(checkpoint != null)
							checkpoint.handle(player2, 1, 0, 0, 0);
					}
					// Clears input every frame of this stage so keys do not leak into the next
					// one.
					resetInput();
					return;

				case 14: // '\016'
					player2.owner.moveTo((camX + 120) << 8, (camY + 140) << 8);
					if(fadeLevel < 256 && fadeLevel % 8 == 0)
					{
						int lane = randomRange(0, 2);
						// Spawns every 8th frame below 256, 32 minions in all. They enter at the
						// right edge in one of three lanes 18 px apart (y = 220, 238 or 256 px).
						Actor minion = createEntity(92, 16, (camX + 240) << 8, (camY + 220 + lane * 18) << 8);
						minion.flags |= 0x800;
						minion.setState(lane + 81);
						minion.timer = 180;
						minion.spin = 1024;
					}
					fadeLevel++;
					for(int i = 0; i < effectList.size(); i++)
					{
						Entity entity = (Entity)effectList.elementAt(i);
						if(entity.type == 92)
						{
							entity.update();
							((Actor)entity).think();
						}
					}

					updateHitBoxes();
					// Skipping forces the end condition below on this same frame.
					if(isKeyTapped(524288))
					{
						flags[27] = 100;
						fadeLevel = 337;
					}
					if(fadeLevel > 336 || flags[27] < 0)
					{
						for(int i = 0; i < effectList.size(); i++)
						{
							Entity entity = (Entity)effectList.elementAt(i);
							if(entity.type == 92)
								entity.setActive(true);
						}

						player2.owner.setActive(true);
						player2.nextScene = progress;
						player2.setAnimation(0);
						setStage((byte)0, 0);
						player2.handle(player2, 1, 0, 0, 0);
					}
					syncCam = true;
					break;

				case 8: // '\b'
					// Tapping adds 5, idling loses 1 or 2. Reaching 0 hands over to gameState 10;
					// reaching 100 ends the stage.
					if(isKeyTapped(16416))
						progress += 5;
					else
						progress -= randomRange(1, 2);
					if(progress <= 0)
					{
						progress = 0;
						gameState = 10;
						nextState = 19;
					} else
					if(progress >= 100)
					{
						progress = 100;
						setStage((byte)0, 0);
					}
					updateCamera();
					syncCam = true;
					break;

				case 15: // '\017'
					if(flags[0] <= 0)
					{
						setStage((byte)0, 0);
						player2.nextScene = 86;
						player2.handle(player2, 1, 0, 0, 0);
					}
					break;

				case 18: // '\022'
					// Moves fadeLevel by 5 a frame toward -40 (case 18) or 120 (case 19).
					if(fadeLevel > -40)
						fadeLevel -= 5;
					else
						setStage((byte)0, 0);
					break;

				case 19: // '\023'
					if(fadeLevel < 120)
						fadeLevel += 5;
					else
						setStage((byte)0, 0);
					break;

				case 22: // '\026'
				{
					for(int k = 0; k < 8; k++)
						unitCounters[k] = -1;

					activeSlot = 50;
					if(isKeyTapped(16416) && fadeLevel < 400)
						fadeLevel = 400;
					if(getValue(activeSlot, 0, 4) == 0)
					{
						if(++fadeLevel < 500)
						{
							// Stops at random once slowed; a higher animPhase makes stopping less
							// likely. The result 230 + animPhase (230..237) is the item range case
							// 13 accepts.
							if(fadeLevel >= 416 && randomRange(0, 16) >= animPhase + 8)
							{
								fadeLevel = 500;
								return;
							}
							int step = 0;
							if(fadeLevel >= 400)
								step = (fadeLevel - 400) / 4;
							setValue(activeSlot, 0, 6, step + 1);
							setValue(activeSlot, 0, 4, -step);
							// Parenthesised, this reads animPhase = (animPhase + 1) % 8, cycling
							// 0..7.
							animPhase = ++animPhase % 8;
							return;
						}
						if(fadeLevel > 500 || isKeyTapped(16416))
						{
							Actor actor = (Actor)findEntity(progress);
							int result = 230 + animPhase;
							setStage((byte)0, 0);
							actor.handle(player2, 1, 0, 0, result);
							activeSlot = -1;
						}
					}
					return;
				}

				case 7: // '\007'
				{
					if(isKeyPressedOrTapped(4112))
						player2.posX -= 3840;
					if(isKeyPressedOrTapped(8256))
						player2.posX += 3840;
					if(isKeyPressedOrTapped(1028))
						player2.posY -= 3840;
					if(isKeyPressedOrTapped(2304))
						player2.posY += 3840;
					player2.applyInput();
					updateCamera();
					int repeats = 0;
					// The same key that entered this stage from the regular update leaves it.
					if(!autoRepeat && !isKeyTapped(0x40000))
					{
						if(isKeyTapped(1))
							repeats = 1;
						else
						if(isKeyTapped(512))
							repeats = 10;
						else
						if(isKeyTapped(0x80000) && bonusActive)
						{
							for(int i = 0; i < entityCount; i++)
							{
								Entity entity = entities[i];
								if((entity instanceof Pickup) && !(entity instanceof Scene) && ((Pickup)entity).value > 0 && Entity.intersects(entity.getBox(), filterIds))
								{
									((Pickup)entity).value = 0;
									((Pickup)entity).setAnimation(6);
								}
							}

						}
					} else
					{
						setStage((byte)0, 0);
					}
					for(int i = 0; i < repeats; i++)
					{
						player2.handle(null, 17, 0, 0, Actor.frameTable[player2.row][10]);
						player2.vx = flags[201] = flags[206];
						player2.vy = flags[202] = flags[207];
					}

					if(isKeyTapped(128))
						busy = !busy;
					if(isKeyTapped(8))
						player2.handle(null, 23, 210, 0, 0x2710);
					syncCam = true;
					break;
				}

				case 10: // '\n'
				{
					if(fadeLevel % 43 == 0)
					{
						int pick;
						// Rerolls until the prompt differs from the last one; actionKeys must hold
						// at least two entries or this never ends.
						for(pick = randomRange(1, actionKeys.length); pick == progress; pick = randomRange(1, actionKeys.length));
						progress = pick;
					}
					int hit = -1;
					if(fadeLevel % 43 < 15)
					{
						if(isKeyTapped(actionKeys[progress - 1]))
						{
							activateEntity(actionTargets[progress - 1]);
							// Jumps to frame 15 of the current 43-frame beat so the window closes,
							// e.g. 90 becomes 86 + 15 = 101. The fadeLevel++ below then moves past
							// 15, so the miss at frame 15 is not also triggered.
							fadeLevel = (fadeLevel / 43) * 43 + 15;
							flags[21]++;
							hit = 1;
						} else
						if(isPressed())
						{
							activateEntity(actionTargets[actionTargets.length - 1]);
							fadeLevel = (fadeLevel / 43) * 43 + 15;
							hit = 0;
						}
						if(fadeLevel % 2 == 0)
						{
							// Icon numbers skip two values: raw 3 and above shift down by one, and
							// 7 and above after that by one more.
							int icon = actionIcons[progress - 1] - 48;
							if(icon >= 3)
								icon--;
							if(icon >= 7)
								icon--;
							enqueue(1, -1, 16, icon, 0, player2.posX >> 8, ((player2.posY - player2.posZ) >> 8) - 50);
						}
					} else
					if(fadeLevel % 43 == 15)
					{
						activateEntity(actionTargets[actionTargets.length - 1]);
						hit = 0;
					}
					if(hit >= 0)
					{
						for(int i = 0; i < effectList.size(); i++)
						{
							Entity entity = (Entity)effectList.elementAt(i);
							if(entity.type == 8 && randomRange(0, 3) == 0)
								enqueue(7, ((Actor)entity).id, hit != 1 ? 1068 : 1067, 0, 0, 15, 1);
						}

					}
					runScripts();
					fadeLevel++;
					// 430 frames is 10 beats of 43.
					if(fadeLevel >= 430)
					{
						setStage((byte)0, 0);
						player2.nextScene = 77;
						player2.handle(player2, 1, 0, 0, 0);
					}
					syncCam = true;
					break;
				}

				case 6: // '\006'
					fadeLevel++;
					if(!autoRepeat)
					{
						if(fadeLevel <= 4)
							return;
						if(tickCounter(6, 3, getValue(6, 3, 1)) == 0)
							return;
					}
					setStage((byte)0, 0);
					activeSlot = -1;
					if(checkpoint != null)
					{
						checkpoint.handle(player2, 1, 0, 0, 0);
						// Returns if the checkpoint started another stage, so the regular update
						// does not also run this frame.
						if(branchFlag != 0)
							return;
					}
					break;
			}
			if(syncCam)
			{
				for(int i = 0; i < entityCount; i++)
				{
					Entity entity = entities[i];
					if((entity.flags & 0x40000000) != 0 || (entity.flags & 0x10000) != 0)
						entity.tick();
				}

				animFrame++;
				return;
			}
		}
		animFrame++;
		if(bonusActive && isKeyTapped(0x40000))
		{
			if(player2.mode == 255)
				player2.setAnimation(1);
			else
				player2.mode = 1;
			setStage((byte)7, 0);
		}

		for(int j = 0; j < effectList.size(); j++)
		{
			Entity entity = (Entity)effectList.elementAt(j);
			entity.tick();
		}

		updateHitBoxes();
		for(int k = 0; k < effectList.size(); k++)
		{
			Entity entity = (Entity)effectList.elementAt(k);
			if((entity.flags & 0x40000000) != 0 || (entity.flags & 0x10000) == 0)
				continue;
			// During stage 23, pickups and types 66 and 13 are frozen: they neither think nor
			// update.
			if((entity instanceof Actor) && (branchFlag != 23 || !(entity instanceof Pickup) && entity.type != 66 && entity.type != 13))
			{
				((Actor)entity).think();
				((Actor)entity).move();
				((Actor)entity).collide();
			}
			if(branchFlag == 23 && ((entity instanceof Pickup) || entity.type == 66 || entity.type == 13))
				continue;
			entity.update();
		}

		int scriptResult = runScripts();
		updateCamera();
		if(player2.vx > 0 && autoRepeat2 && scriptResult == 0 && checkpoint == null && mapBytes[1] == currentLevel2)
			saveGame(player2.level);
	}

	static void updateHitBoxes()
	{
		for(int i = 0; i < gridSize; i++)
		{
			int region[] = entityStates[i];
			if(Entity.intersects(region, filterIds))
			{
				// Column 4 records whether a region was already entered. Entities inside are
				// touched only on the entering frame and deactivated only on the leaving frame.
				if(entityStates[i][4] == 0)
				{
					entityStates[i][4] = 0x10000;
					for(int j = 0; j < entityCount; j++)
					{
						Entity collider = entities[j];
						if((collider.flags & 0x8030080) == 0 && Entity.containsPoint(collider.posX, collider.posY, region))
							collider.touch();
					}

				}
				continue;
			}
			if(entityStates[i][4] != 0)
			{
				entityStates[i][4] = 0;
				for(int k = 0; k < effectList.size(); k++)
				{
					Entity collider = (Entity)effectList.elementAt(k);
					if((collider.flags & 0x8000080) == 0 && Entity.containsPoint(collider.posX, collider.posY, region))
						collider.setActive(false);
				}

			}
		}

		for(int l = 0; l < effectList.size(); l++)
		{
			Entity entity = (Entity)effectList.elementAt(l);
			// Keeps only entities whose masked flags are exactly 0x10000. The l-- undoes the shift
			// caused by removeElementAt, so the next element is not skipped.
			if((entity.flags & 0x8030000) != 0x10000)
			{
				messageQueue.removeElement(entity);
				effectList.removeElementAt(l--);
			}
		}

	}

	private static boolean isDrawnBefore(Entity a, Entity b)
	{
		// Overlapping pairs of these types sort by Z alone. Otherwise Y decides and Z breaks ties.
		// Equal positions return false, so the order is strict.
		if(a.type == 13 && (b.type == 1 || b.type == 13) || a.type == 12 && (b.type == 1 || b.type == 12))
		{
			if(a.collidesWith(b.hitBox))
			{
				if(a.posZ < b.posZ)
					return true;
			} else
			{
				if(a.posY < b.posY)
					return true;
				if(a.posY == b.posY && a.posZ < b.posZ)
					return true;
			}
		} else
		{
			if(a.posY < b.posY)
				return true;
			if(a.posY == b.posY && a.posZ < b.posZ)
				return true;
		}
		return false;
	}

	public static int gameState = -1;
	private static int[] soundIds = {
			1007, 1001, 1008, 1275, 1003
	};
	public static int choice;
	public static int animPhase;
	private static Sprite[] spriteSlots = new Sprite[2];
	public static byte[][][] frameData;
	private static byte[][][] altFrameData;
	public static byte[][] altTileMaps;
	private static Sprite[] currentSprites = new Sprite[3];
	private static byte[][] tileData;
	private static Sprite[] overlays = new Sprite[3];
	public static boolean soundEnabled;
	public static int frameCounter;
	public static Scene player2;
	public static Actor checkpoint;
	public static Vector effectList = new Vector(20);
	public static Vector messageQueue = new Vector(10);
	public static int activeSlot = -1;
	public static String statusText;
	public static int cursorX = -1;
	public static final int[][] collisionBoxes;
	private static boolean bonusActive;
	static boolean busy;
	private static long lastTickTime;
	public static int chapter;
	public static int currentLevel2;
	public static byte[] levelOrder = {
			1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
			23, 24
	};
	public static int cameraX3;
	public static final short[][][] animationFrames = new short[5][][];
	public static int focusIndex = -1;
	private static short[] animDurations;
	private static short[] animIndices;
	private static DataInputStream dataStream;
	public static int[] flags = new int[256];
	private static byte[] keyStates = new byte[10];
	private static int stackTop;
	public static int flagWord = 16416;
	static int animFrame;
	static int animFrame2;
	public static int phase;
	public static int camX;
	public static int camY;
	public static int keyCount;
	private static int powerupTimer;
	private static int fireCooldown;
	public static int cameraY;
	public static int[] filterIds = new int[4];
	public static int bossHealth;
	public static int branchFlag;
	private static int progress;
	private static int fadeLevel;
	public static int brightness;
	public static int bonusTimer = -1;
	private static boolean autoRepeat;
	static int flashFrames;
	public static Entity[] entities;
	public static int entityCount;
	private static int[][] entityStates;
	private static int gridSize;
	public static int dropCount;
	private static boolean autoRepeat2;
	public static byte[] mapBytes = new byte[7268];
	public static int nextState = -1;
	static int actionIndex;
	private static int[] actionTargets;
	private static int[] actionKeys;
	private static int[] actionIcons;
}
