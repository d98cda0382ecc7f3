import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

	// onscreen positioning
	private static int viewHeight;
	private static int viewBottom;
	private static boolean statusFlag;

	// sound
	private static int soundIds[] = { 1007, 1001, 1008, 1275, 1003 };
	static private Sprite sprites[] = new Sprite[ 2 ];
	static private Sprite currentSprites[] = new Sprite[ 3 ];

	public static int audioMode;

	public static int frameCounter;
	public static Random random = new Random();

	public static Vector messageQueue = new Vector( 10 );
	private static String resNames[];
	private static String resStrings2[];

	public static int currentLevel2;
	public final static short animationFrames[][][] = new short[ 5 ][][];

	private static short objectData[];
	private static DataInputStream dataStream;

	static private Image backgroundImage;
	public static int flags[] = new int[ 256 ];
	private static boolean flags2[] = new boolean[ 10 ];

	static private GameCanvas instance;

	private static Image backImages[] = new Image[ 1 ];
	private static Graphics backGraphics[] = new Graphics[ 1 ];

	public static int phase, camX;
	private static boolean autoRepeat;
	private static int digitValues[] = new int[ 4 ];

	// key input
	private static int dragX, dragY;
	private static int keysNewlyPressed = 0, keysNewlyReleased = 0, keysDown = 0, keyReleasedMask = 0;

	private static boolean soundEnabled2 = true;
	private static byte sounds[][];

	// MIDP
	static private Player player;

	private static int currentMusicId = -1;
	public static int soundId = -1;

	private static int[] fontSizes = { 12, 24 };
	private static int charSpacing = -1;
	private static int fontColor;
	private static boolean showHighlight;

	static private Font smallFont;
	private static int lineHeight;
	private static int glyphWidth;

	private static char charBuffer[];
	private static int lineBounds[];

	private static int lineCount;
	private static String currentMessage;
	private static String nextMessage;
	private static int lineGap;
	private static int fontFrame;
	private static int prevFontFrame;

	private static String logLines[];
	private static int sineTable[];

	public static boolean hasKeysDown() {
		if ( keysDown != 0 ) return true;
		return false;
	}

	private static void resetInput() {
		keysNewlyPressed = keysNewlyReleased = keysDown = keyReleasedMask = dragY = dragX = 0;
	}

	// maps a key code to its input bit
	private static int keyMask( int i ) {
		// Digits take bits 0..9, directions 10..13, fire 14, codes -6 and -7 bits 15 and 16, '*'
		// 18, '#' 19, and 23 or 24 share bit 21; unknown codes give 0 and are ignored.
		switch ( i ) {
        case -7:
            return 1 << 16;

        case -6:
            return 1 << 15;

        case -5: // fire
            return 1 << 14;

        case -4: // RIGHT
            return 1 << 13;

        case -3: // LEFT
            return 1 << 12;

        case -2: // DOWN
            return 1 << 11;

        case -1: // UP
            return 1 << 10;

        case 23:
        case 24:
            return 1 << 21;

        case 35/*'#'*/:
            return 1 << 19;

        case 42/*'*'*/:
            return 1 << 18;

        // real keys
        case 48/*'0'*/:
            return 1 << 0;

        case 49/*'1'*/:
            return 1 << 1;

        case 50/*'2'*/:
            return 1 << 2;

        case 51/*'3'*/:
            return 1 << 3;

        case 52/*'4'*/:
            return 1 << 4;

        case 53/*'5'*/:
            return 1 << 5;

        case 54/*'6'*/:
            return 1 << 6;

        case 55/*'7'*/:
            return 1 << 7;

        case 56/*'8'*/:
            return 1 << 8;

        case 57/*'9'*/:
            return 1 << 9;

        default:
            return 0;
        }
	}

	public static int randomRange( int min, int max ) {
		if ( max == min ) return min;
		if ( max < min ) {
			int tmp = min;
			min = max;
			max = tmp;
		}
		int r;
		if ( ( r = random.nextInt() ) < 0 ) r = -r;
		// Inclusive of both ends; randomRange(3, 1) is swapped to 1..3 and returns r % 3 + 1.
		return r % ( max - min + 1 ) + min;
	}

	/**
	 * Resource layout: an unsigned byte count, then per sound an int length and that many bytes; a
	 * length of 0 or less leaves that slot null. Any failure is ignored and can leave the table
	 * null or partly filled.
	 */
	private static void loadSounds() {
		try {
			sounds = null;
			player = null;
			DataInputStream is = new DataInputStream( getResourceStream( "/sound" ) );
			int count = is.readUnsignedByte();
			sounds = new byte[ count ][];
			for ( int id = 0; id < count; id++ ) {
				int len;
				if ( ( len = is.readInt() ) > 0 ) {
					byte[] data = new byte[ len ];
					is.read( data );
					sounds[ id ] = data;
				}
			}
			is.close();
			currentMusicId = -1;
		}
		catch ( Exception e ) {
		}
	}

	public static void setSoundId( int id ) {
		soundId = id;
	}

	static public synchronized void playSound( int id ) {
		// While autoRepeat is set only id 18 may play.
		if ( soundEnabled2 && id >= 0 && ( !autoRepeat || id == 18 ) ) {
			try {
				// An id past the table, or a table left null by a failed load, throws and is
				// swallowed, so nothing plays.
				if ( sounds[ id ] == null ) return;
				if ( currentMusicId >= 0 && player != null && player.getState() == Player.STARTED ) {
					// A playing sound is only interrupted by a higher id; equal or lower ids are
					// dropped.
					if ( currentMusicId >= id ) return;
					stopSound();
				}
				// if we're forced to interrupt the current sound do it here!
				if ( player != null ) {
					try {
						if ( player.getState() == Player.STARTED ) {
							try {
								player.stop();
							}
							catch ( Exception e ) {
							}
						}
						if ( player.getState() != Player.CLOSED ) {
							player.deallocate();
						}
					}
					catch ( Exception e ) {
					}
					finally {
						// Closing runs even if stop or deallocate threw, so the old player is not
						// left open before a new one is made.
						player.close();
					}
					player = null;
				}

				// create it
				InputStream is = new ByteArrayInputStream( sounds[ id ] );
				// The leading bytes pick the content type: one four-byte header means WAV, one
				// five-byte header AMR, anything else is treated as MIDI.
				if ( sounds[ id ][ 0 ] == 82 && sounds[ id ][ 1 ] == 73 && sounds[ id ][ 2 ] == 70 && sounds[ id ][ 3 ] == 70 )
					player = Manager.createPlayer( is, "audio/x-wav" );
				else if ( sounds[ id ][ 0 ] == 35 && sounds[ id ][ 1 ] == 33 && sounds[ id ][ 2 ] == 65 && sounds[ id ][ 3 ] == 77 && sounds[ id ][ 4 ] == 82 )
					player = Manager.createPlayer( is, "audio/amr" );

				// MIDIS
				else
					player = Manager.createPlayer( is, "audio/midi" );
				// Only this sound in level 4 gets the listener, which restarts it at end of media
				// so it loops.
				if ( id == 21 && currentLevel2 == 4 ) player.addPlayerListener( instance );
				is.close();
				player.realize();
				player.start();
				// Recorded after start so the priority check above sees what is playing.
				currentMusicId = id;
			}
			catch ( Exception e ) {
			}
		}
	}

	static public void stopSound() {
		try {
			if ( currentMusicId >= 0 && player != null && player.getState() == Player.STARTED ) {
				// Cleared before stopping so the id reads as idle even if stopping throws.
				currentMusicId = -1;

				try {
					player.stop();
				}
				catch ( Exception e ) {
				}

				if ( player.getState() != Player.CLOSED ) {
					player.deallocate();
				}
				player.close();
				player = null;
			}
			// Reset even when nothing was playing, so the next playSound never defers to a stale
			// id.
			currentMusicId = -1;
		}
		catch ( Exception ignored ) {
		}
	}

	public final void playerUpdate( Player player, String s, Object eventData ) {
		try {
			if ( s == "endOfMedia" && currentLevel2 == 4 && soundEnabled2 )
				player.start();
		}
		catch ( Exception e ) {
		}
	}

	static int drawText( Graphics g, String s, int x, int y, int anchor, int font, int color ) {
		if ( s == null ) return x;
		if ( showHighlight ) {
			drawSystemText( g, s, x, y, anchor );
			return x;
		}
		return drawTextRange( g, s, x, y, anchor, font, color, 0, s.length() );
	}

	// draws with the device font, mapping the game's anchors to Graphics anchors
	private static void drawSystemText( Graphics g, String s, int x, int y, int anchor ) {
		// Game anchors become top-aligned Graphics anchors (17 centre, 20 left, 24 right) with y
		// raised half a line, so text is centred on y; other values pass through unshifted.
		switch ( anchor ) {
		case 1:
			anchor = 17;
			y -= lineHeight >> 1;
			break;
		case 2:
			anchor = 20;
			y -= lineHeight >> 1;
			break;
		case 3:
			anchor = 17;
			y -= lineHeight >> 1;
			break;
		case 4:
			anchor = 20;
			y -= lineHeight >> 1;
			break;
		case 6:
			anchor = 20;
			y -= lineHeight >> 1;
			break;
		case 8:
			anchor = 24;
			y -= lineHeight >> 1;
			break;
		case 10:
			anchor = 24;
			y -= lineHeight >> 1;
			break;
		case 18:
			anchor = 20;
			y -= lineHeight >> 1;
			break;
		default:
			break;
		}
		g.setFont( smallFont );
		if ( fontColor != 0 ) {
			g.setColor( 0 );
			// A non-black colour gets a black copy one pixel down and right as a shadow.
			g.drawString( s, x + 1, y + 1, anchor );
		}
		g.setColor( fontColor );
		g.drawString( s, x, y, anchor );
		g.drawString( s, x, y, anchor );
	}

	// '`' starts a new line, "\Cn" switches the font colour ("\CR" restores the previous one),
	// "\Nn" prints the digit held in digitValues[n]
	private static int drawTextRange( Graphics g, String s, int x, int y, int anchor, int font, int color, int start, int end ) {
		if ( showHighlight ) {
			drawSystemText( g, s.substring( start, end ), x, y, anchor );
			return x;
		}
		// Font 1 has only colour frames 0 and 1.
		if ( font == 1 && color > 1 ) color = 1;
		if ( s != null && color >= 0 ) {
			try {
				if ( ( anchor & ( Graphics.HCENTER | Graphics.RIGHT ) ) != 0 ) {
					int width = measureText( s, start, end, font );
					// Centring rounds the width up: width 7 moves x left by 4.
					if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= ( width + 1 ) >> 1;
					else x -= width;
				}
				if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= fontSizes[ font ];
				int lineX = x;
				sprites[ font ].setFrame( color );
				fontFrame = color;
				for ( int i = start; i < end; i++ ) {
					char c;
					if ( ( c = s.charAt( i ) ) == '`' ) {
						x = lineX;
						y += fontSizes[ font ] + 2;
					}
					else {
						// An escape uses the next two characters; one at the end of s throws,
						// which is caught and ends drawing at the x reached.
						if ( c == '\\' ) {
							i++;
							char code = s.charAt( i );
							i++;
							char arg = s.charAt( i );
							if ( code == 'C' || code == 'c' ) {
								int next;
								if ( arg != 'R' && arg != 'r' ) next = arg - 48;
								else next = prevFontFrame;
								prevFontFrame = fontFrame;
								fontFrame = next;
								sprites[ font ].setFrame( fontFrame );
								continue;
							}
							if ( code == 'N' || code == 'n' ) {
								// A digitValues entry outside 0..9 selects a non-digit glyph.
								c = (char) ( digitValues[ arg - 48 ] + 48 );
							}
						}
						if ( c != ' ' && c != '_' ) {
							if ( c >= '!' && c < '\u007f' ) {
								sprites[ font ].drawFrame( g, c - 33, x, y, 0 );
							}
							else {
								int k;
								if ( ( k = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642".indexOf( c ) ) >= 0 ) {
									// Listed extra characters follow the 94 ASCII frames, so the
									// first one is frame 94. Unlisted characters draw nothing but
									// still advance 4 pixels.
									sprites[ font ].drawFrame( g, k + 126 - 33 + 1, x, y, 0 );
								}
							}
						}
						x += charWidth( c, font );
					}
				}
			}
			catch ( Exception exception ) {
				exception.printStackTrace();
			}
			return x;
		}
		return x;
	}

	private static int drawNumber( Graphics g, int i, int j, int k, int l, int i1, int j1 ) {
		// A negative colour frame draws nothing and returns x unchanged.
		if ( j1 < 0 ) return j;
		int k1 = 0, l1 = i;
		if ( i < 0 ) l1 = -i;
		do {
			// Digits are stored least significant first and drawn in reverse; 305 is stored as
			// '5','0','3'.
			charBuffer[ k1++ ] = (char) ( '0' + l1 % 10 );
		}
		while ( ( l1 /= 10 ) > 0 );
		int i2 = 0;
		try {
			if ( ( l & ( Graphics.HCENTER | Graphics.RIGHT ) ) != 0 ) {
				if ( i < 0 ) i2 += charWidth( '-', i1 );
				for ( int j2 = 0; j2 < k1; j2++ ) {
					i2 += charWidth( charBuffer[ j2 ], i1 );
				}
				if ( ( l & Graphics.HCENTER ) != 0 ) j -= ( i2 + 1 ) >> 1;
				else j -= i2;
			}
			if ( ( l & Graphics.BOTTOM ) != 0 ) k -= fontSizes[ i1 ];
			Sprite sprite = sprites[ i1 ];
			sprite.setFrame( j1 );
			if ( i < 0 ) {
				// Frame 12 is the '-' glyph, since frames start at '!'.
				sprite.drawFrame( g, 12, j, k, 0 );
				j += charWidth( '-', i1 );
			}
			for ( int k2 = k1 - 1; k2 >= 0; k2-- ) {
				sprite.drawFrame( g, charBuffer[ k2 ] - 33, j, k, 0 );
				j += charWidth( charBuffer[ k2 ], i1 );
			}

		}
		catch ( Exception exception ) {
			exception.printStackTrace();
		}
		return j;
	}

	private static int measureText( String s, int i, int j, int k ) {
		int l = 0;
		for ( int i1 = i; i1 < j; i1++ ) {
			char c;
			// Escapes add no width here, so an "\N" digit is left out of the measured width.
			if ( ( c = s.charAt( i1 ) ) == '\\' ) i1 += 2;
			else l += charWidth( c, k );
		}
		return l;
	}

	private static int charWidth( int i, int j ) {
		if ( i == 32 || i == '_' ) return 4;
		if ( i >= 33 && i < 127 ) return sprites[ j ].charAdvance( i - 33 ) + charSpacing;
		int k;
		if ( ( k = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642".indexOf( i ) ) >= 0 ) return sprites[ j ].charAdvance( k + 126 - 33 + 1 ) + charSpacing;
		else return 4;
	}

	private static String[] splitString( String s, int i ) {
		int count = 0;
		int length = s.length();
		// The first pass counts separators plus one, so "A`B" makes 2 pieces; an empty string
		// makes an empty array.
		for ( int j = 0; j < length; j++ ) {
			j = s.indexOf( i, j );
			count++;
			if ( j == -1 ) break;
		}
		String as[] = new String[ count ];
		int l = 0, i1 = 0, j1 = 0;
		while ( i1 < length ) {
			// No separator at or after l means the rest of the string is the last piece.
			if ( ( i1 = s.indexOf( i, i1 ) ) < l )
				i1 = length;

			as[ j1++ ] = s.substring( l, i1 );
			l = ++i1;
		}
		return as;
	}

	// fills lineBounds with start/end index pairs of each line; empty paragraphs get -2, -2
	private static void layoutText( String s, int i, int j ) {
		// The cache compares references, so passing the same String object again skips layout even
		// if width or font changed.
		if ( currentMessage != s && s != null ) {
			currentMessage = s;
			String s1 = s.toUpperCase();

			String[] lines = splitString( s1, '`' );
			int curChar = 0;
			int firstSpace;
			int rightSpace;
			int boundIndex = 0;

			if ( showHighlight ) {
				for ( int i3 = 0; i3 < lines.length; i3++ ) {
					if ( lines[ i3 ].length() == 0 ) {
						lineBounds[ boundIndex ] = -2;
						lineBounds[ boundIndex + 1 ] = -2;
						boundIndex += 2;
					}
					else {
						int mWidth = i;
						String rem = lines[ i3 ];
						Vector<String> brokenWordsDynamic = new Vector<String>();
						int pos = 0;
						for ( int i10 = 0; i10 <= rem.length(); i10++ ) {
							char c1 = '\n';
							if ( i10 < rem.length() ) c1 = rem.charAt( i10 );

							if ( c1 == '\n' || c1 == '$' ) {
								brokenWordsDynamic.addElement( rem.substring( pos, i10 ) );
								pos = i10 + 1;
							}
							else {
								// Widths above 200 are clamped to 140; a negative width never
								// wraps, so only '\n' and '$' break the paragraph.
								if ( mWidth > 200 ) mWidth = 140;
								if ( mWidth > 0 ) {

									String testSeg = rem.substring( pos, i10 );
									int testSegLen = ( testSeg == null || testSeg.equals( "" ) ? 0 : glyphWidth * testSeg.length() );

									if ( testSegLen > mWidth ) {
										String seg;
										// A break pulls one of the four listed punctuation marks
										// onto the line it closes so no line starts with it.
										if ( i10 != rem.length() && ( ( seg = rem.substring( i10, i10 + 1 ) ).equals( "\u3002" ) || seg.equals( "\uff0c" ) || seg.equals( "\uff01" ) || seg.equals( "\uff1f" ) ) ) i10++;

										brokenWordsDynamic.addElement( rem.substring( pos, i10 ) );
										pos = i10;
									}
									else if ( i10 == rem.length() ) {
										brokenWordsDynamic.addElement( rem.substring( pos, i10 ) );
										pos = i10;
									}
								}
							}
						}

						String[] lineBrokenWords = new String[ brokenWordsDynamic.size() ];
						brokenWordsDynamic.copyInto( lineBrokenWords );

						pos = 0;
						StringBuffer restoredLine = new StringBuffer();

						for ( int i14 = 0; i14 < lineBrokenWords.length; i14++ ) {
							lineBounds[ boundIndex ] = pos;
							lineBounds[ boundIndex + 1 ] = pos + lineBrokenWords[ i14 ].length();
							pos = lineBounds[ boundIndex + 1 ];

							restoredLine.append( lineBrokenWords[ i14 ] );
							boundIndex += 2;
						}

						// In this mode the bounds index into nextMessage, the joined pieces, not
						// into s; callers must draw from nextMessage.
						nextMessage = restoredLine.toString();
					} // para loop
				} // lines length loop
				lineCount = boundIndex;
			}
			else {
				for ( int j4 = 0; j4 < lines.length; j4++ ) {
					if ( lines[ j4 ].length() == 0 ) {
						lineBounds[ boundIndex ] = -2;
						lineBounds[ boundIndex + 1 ] = -2;
						boundIndex += 2;
					}
					else {
						String[] curSpaces = splitString( lines[ j4 ], ' ' );
						firstSpace = 0;

						if ( lines[ j4 ].charAt( 0 ) == ' ' ) firstSpace = -1;

						rightSpace = 0;
						int charNbr = 0;
						for ( int curCharBoundUp = 0; curCharBoundUp < curSpaces.length; curCharBoundUp++ ) {
							charNbr += curSpaces[ curCharBoundUp ].length();
							rightSpace += charWidth( 32, j ) + measureText( curSpaces[ curCharBoundUp ], 0, curSpaces[ curCharBoundUp ].length(), j );
							if ( curCharBoundUp < curSpaces.length - 1 ) {
								int lengthSoFar = rightSpace + charWidth( 32, j ) + measureText( curSpaces[ curCharBoundUp + 1 ], 0, curSpaces[ curCharBoundUp + 1 ].length(), j );
								if ( lengthSoFar > i ) {
									rightSpace = 0;
									// Bounds index into s: curChar counts characters of earlier
									// paragraphs and j4 adds one for each '`' that splitString
									// removed.
									lineBounds[ boundIndex ] = curChar + j4 + firstSpace;
									lineBounds[ boundIndex + 1 ] = curChar + j4 + charNbr + curCharBoundUp;

									firstSpace = charNbr + curCharBoundUp + 1;
									boundIndex += 2;
								}
							}
							else {
								// A trailing space is counted into the last line's end bound.
								if ( lines[ j4 ].length() > 1 && lines[ j4 ].charAt( lines[ j4 ].length() - 1 ) == ' ' ) {
									charNbr = charNbr + 1;
								}
								lineBounds[ boundIndex ] = curChar + j4 + firstSpace;
								lineBounds[ boundIndex + 1 ] = curChar + j4 + charNbr + curCharBoundUp;

								boundIndex += 2;
							}
						} // cur spaces loop

						curChar += lines[ j4 ].length();
					} // end if (lines[j4].length() != 0)
				} // end lines length loop
			}
			lineCount = boundIndex;
		}
	}

	public static String getString( int i ) {
		if ( i >= 1000 ) {
			int j;
			// Ids from 1000 read the second table; out-of-range or negative ids give null.
			if ( ( j = i - 1000 ) < resStrings2.length )
				return resStrings2[ j ];
		}
		else if ( i >= 0 && i < resNames.length ) return resNames[ i ];
		return null;
	}

	/**
	 * Unlike getString, ids are not range-checked; an out-of-range id throws.
	 */
	public static void setString( int i, String text ) {
		if ( i >= 1000 )
			resStrings2[ i - 1000 ] = text;
		else
			resNames[ i ] = text;
	}

	// returns 1 once the last page of the text box has been passed
	private static int updateTextBox( int i, int j, int k ) {
		layoutText( getString( k ), getValue( i, 3, 7 ), getValue( i, 3, 5 ) );
		setValue( i, 3, 1, k );
		if ( isKeyPressed( 32116 ) ) {
			short linesPerPage = getValue( i, 3, 9 );
			short firstLine;
			// Shifting binds looser than addition, so this is (firstLine + linesPerPage) * 2,
			// compared with lineCount, which counts two bounds per line; firstLine 4 and 3 lines
			// per page give 14, the last page when the text has 7 lines.
			if ( ( firstLine = getValue( i, 3, 8 ) ) + linesPerPage << 1 >= lineCount ) {
				setValue( i, 3, 8, 0 );
				updateKeyState( 16416, 4 );
				return 1;
			}
			objectData[ computeOffset( i, 3, 8 ) ] += linesPerPage;
			updateKeyState( 32116, 2 );
		}
		return 0;
	}

	private static boolean drawWrappedText( Graphics g, String s, int x, int y, int anchor, int font, int color, int width, int firstLine, int lines ) {
		if ( s == null ) return true;
		layoutText( s, width, font );
		if ( lineCount <= 0 ) return true;
		if ( ( anchor & Graphics.VCENTER ) != 0 ) {
			// lineCount holds two bounds per line, so dividing by 2 gives lines; the second
			// halving centres the block on y.
			y -= ( fontSizes[ font ] + lineGap ) * lineCount / 2 / 2;
		}
		else if ( ( anchor & Graphics.BOTTOM ) != 0 ) {
			y -= ( fontSizes[ font ] + lineGap ) * lineCount / 2;
		}
		// Parsed as (firstLine + lines - 1) << 1, the bounds index of the last line on the page,
		// clamped to the final stored bound.
		int last = Math.min( firstLine + lines - 1 << 1, lineCount - 1 );
		int textEnd = lineBounds[ lineCount - 1 ];
		fontFrame = color;
		int b = firstLine << 1;
		while ( b <= last ) {
			// The line ending at the text's final bound is drawn and returns false; true means the
			// page ended before it, or there was nothing to draw.
			if ( lineBounds[ b + 1 ] != textEnd ) {
				if ( drawTextRange( g, s, x, y, anchor, font, fontFrame, lineBounds[ b ], lineBounds[ b + 1 ] ) != -1 ) {
					y += fontSizes[ font ] + lineGap;
				}
				b += 2;
				continue;
			}
			if ( showHighlight ) {
				drawTextRange( g, s, x, y, anchor, font, fontFrame, lineBounds[ b ], lineBounds[ b + 1 ] );
			}
			else {
				drawTextRange( g, s, x, y, anchor, font, fontFrame, lineBounds[ b ], lineBounds[ b + 1 ] );
			}
			return false;
		}
		return true;
	}

	// renders one line at a time into a wrapping back buffer of 21 pixel rows
	private static boolean drawScrollingText( Graphics g, String s, int y, int x, int anchor, int font, int bottom ) {
		// The back buffer height is rounded up past viewHeight to whole 21-pixel rows; viewHeight
		// 300 gives 315.
		int bufferHeight = ( viewHeight / 21 + 1 ) * 21;
		// Width -1 puts every word on its own line in the proportional layout, and breaks only at
		// '\n' or '$' in the fixed-width one.
		layoutText( s, -1, 0 );
		if ( showHighlight ) {
			s = nextMessage;
		}
		int line;
		// Index of the line that has scrolled up to viewBottom, doubled for lineBounds; true means
		// every line has been passed.
		if ( ( line = ( viewBottom - y ) / 21 << 1 ) >= lineCount ) {
			return true;
		}
		// Each line owns one 21-pixel slot of the ring buffer, reused every bufferHeight pixels.
		int rowY = line / 2 * 21 % bufferHeight;
		backGraphics[ 0 ].setColor( 0 );
		backGraphics[ 0 ].fillRect( 0, rowY, 240, 21 );
		try {
			drawTextRange( backGraphics[ 0 ], s, 120, rowY + 2, 17, 0, 0, lineBounds[ line ], lineBounds[ line + 1 ] );
		}
		catch ( Exception e ) {
			// A drawing failure is reported as finished scrolling.
			return true;
		}
		int offset = ( y - 28 ) % bufferHeight;
		g.drawImage( backImages[ 0 ], 0, offset + 28, 20 );
		// A second copy below the first covers the screen past the wrap point.
		if ( offset + bufferHeight < bottom ) {
			g.drawImage( backImages[ 0 ], 0, offset + 28 + bufferHeight, 20 );
		}
		return false;
	}

	public static int addLogLine( String s ) {
		int i;
		for ( i = 0; i < logLines.length; i++ ) {
			if ( logLines[ i ] == null ) {
				logLines[ i ] = s.toUpperCase();
				break;
			}
		}
		// Returns the slot used, or logLines.length when every slot is full and the line is
		// dropped.
		return i;
	}

	// sine (or cosine) of an angle in degrees, read from a 0..90 degree table
	public static int sinCos( int angle, boolean sine ) {
		int sign = 1;
		// Angles of exactly +-360 pass untouched; -360 becomes 0 below.
		if ( angle > 360 || angle < -360 ) angle %= 360;
		if ( angle < 0 ) angle += 360;
		if ( sine ) {
			if ( angle > 180 ) {
				angle -= 180;
				sign = -1;
			}
			if ( angle > 90 ) angle = 180 - angle;
			// The table covers 0..90 only: sine of 200 folds to 20 with sign -1.
			return sineTable[ angle ] * sign;
		}
		if ( angle > 180 ) angle = 360 - angle;
		if ( angle > 90 ) {
			angle = 180 - angle;
			sign = -1;
		}
		// Cosine reads the table at 90 minus the folded angle: 300 folds to 60 and reads entry 30;
		// 120 folds to 60 with sign -1.
		return sineTable[ 90 - angle ] * sign;
	}

}
