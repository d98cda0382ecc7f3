"""Writes /config, the file GameCanvas.loadConfig reads (its layout: data/config.txt).

Big-endian (DataInputStream) except the string count, which is little-endian. Run from the
repository root or from data/: python3 data/config.py
"""
import math
import struct

import res

# ---- UI strings (id 1000 + k) ---------------------------------------------------------------

STRINGS = {
    1001: 'Main menu', 1002: 'Load last save', 1003: 'Exit', 1006: 'Paused', 1007: 'Resume',
    1008: 'Sound: on', 1009: 'Sound: off', 1010: 'Turn the sound on?',
    1017: ' XP', 1019: ' Gold', 1021: ' Bonus',
    1023: 'Buy', 1024: 'Sell',
    1026: 'Herb', 1027: 'Potion', 1028: 'Ether', 1030: 'Elixir',
    1033: 'Restores all HP and MP.', 1035: 'buy?',
    1037: 'Restores 50 HP.', 1038: 'Restores 200 HP.', 1039: 'Restores 150 MP.',
    1041: '', 1047: 'Loading...', 1054: '',
    1058: 'Back', 1061: 'Exit', 1063: 'Use it now?', 1066: 'Press any key',
    1067: 'Great!', 1068: 'Miss', 1073: 'You cannot own more than 9.', 1077: 'Select',
    1082: 'Guide', 1083: 'A note.', 1088: 'Keep going!', 1091: 'A letter.', 1092: 'A map.',
    1093: '0: skip', 1097: 'Continue', 1098: 'New game', 1099: 'New!', 1101: 'About',
    1104: 'Round', 1115: 'Good luck.', 1116: 'Try again.', 1117: 'Almost there.',
    1124: 'Well done!', 1126: 'Take it?', 1127: 'New skill', 1128: 'Skill level',
    1129: 'Your level is now', 1130: 'Level up!', 1134: 'Status', 1143: 'Epilogue',
    1155: 'The tower', 1158: 'slower', 1159: 'Blocked', 1261: 'Buy this?', 1263: 'Equip now?',
    1275: 'Help',
    1276: 'Bomb', 1277: 'Hits all enemies in view.', 1278: 'Shield', 1279: 'Blocks hits for a while.',
    1280: 'Wings', 1281: 'Takes you back to town.', 1282: 'Clock', 1283: 'Stops time for a while.',
    1311: 'Sell this?', 1316: 'A sign.', 1317: 'A book.',
    1318: 'The forest', 1319: 'The river', 1320: 'The cave', 1321: 'The harbour',
    1322: 'Prologue', 1323: 'The road', 1324: 'The village', 1325: 'The ship', 1326: 'The island',
    1327: 'The ruins', 1328: 'The desert', 1329: 'The oasis', 1331: 'The mine',
    1333: 'The lake', 1334: 'The bridge', 1335: 'The castle', 1336: 'The garden',
    1337: 'The crypt', 1338: 'The market', 1339: 'The snowfield', 1340: 'The summit',
    1342: 'The storm', 1346: 'The gate', 1347: 'Title', 1351: 'Goodbye!', 1352: 'A voice.',
    1353: 'Level up!', 1354: 'Not enough gold.', 1355: 'You cannot carry more.', 1358: 'The end',
    1378: 'Part one', 1379: 'Part two', 1380: 'Part three', 1381: 'Next part',
    1382: 'Part four', 1383: 'Part five', 1384: 'Part six',
    1385: 'Start a new game? The saved game will be lost.',
    1386: 'Quit the game?', 1387: 'Quit to the main menu?', 1388: 'Load the last save?',
    1389: 'A small adventure$Version X.X.X$$Made with plain Java$$Thanks for playing!',
    1391: 'Game over', 1410: 'A message.', 1412: 'The arena',
    1414: 'Your level is too low to go there.', 1416: 'That place is locked.', 1417: ' chapter',
    1418: 'Skill 1', 1419: 'Skill 2', 1420: 'Skill 3',
    1421: 'Level 2', 1422: 'Level 3', 1423: 'Level 4', 1424: 'Level 5', 1425: 'Level 6',
    1426: 'Level 7', 1427: 'Level 8', 1428: 'Level 9', 1429: 'Level 10', 1430: 'Level 11',
    1434: 'More HP and MP.', 1435: 'Try it in a fight.', 1440: 'Skip', 1442: 'gold', 1443: 'Lv',
    # our own labels, used by the draw scripts below
    1444: 'Have', 1445: 'Item shop', 1446: 'Equipment', 1447: 'Yes', 1448: 'No',
    1449: 'Destinations', 1450: 'Weapon', 1451: 'Armour', 1452: 'Helmet', 1453: 'Boots',
    1454: 'Charm', 1455: 'Time is up.', 1456: 'Press 3 to use it.', 1457: 'Status',
    1458: 'Level', 1459: 'HP', 1460: 'MP', 1461: 'Attack', 1462: 'Defence', 1463: 'Agility',
    1464: 'Gold', 1465: 'XP',
    # quest destinations (destinationTables group 0)
    1491: 'Town', 1492: 'Forest edge', 1493: 'Old tower', 1494: 'Far hills',
}

# Equipment: 5 categories (weapon, armour, helmet, boots, charm), 5 rows each. Row 0 is the
# starter (the category's first id); the shop lists rows 1..4. Item ids are flag slots.
EQUIP_NAMES = [
    ['Stick', 'Wood sword', 'Iron sword', 'Steel sword', 'Gold sword'],
    ['Shirt', 'Leather coat', 'Chain mail', 'Plate mail', 'Gold mail'],
    ['Cap', 'Leather hat', 'Iron helm', 'Steel helm', 'Gold helm'],
    ['Sandals', 'Shoes', 'Boots', 'Iron boots', 'Gold boots'],
    ['Pebble', 'Ring', 'Amulet', 'Charm', 'Star'],
]
EQUIP_NAME_ID = 1466            # 1466 .. 1490
EQUIP_FIRST_ID = 100            # flag slots 100 .. 124
for c, names in enumerate(EQUIP_NAMES):
    for r, name in enumerate(names):
        STRINGS[EQUIP_NAME_ID + c * 5 + r] = name

LAST_STRING = max(STRINGS)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# ---- draw scripts ---------------------------------------------------------------------------
# A script is a list of commands (opcode, params...). Opcodes (GameCanvas.runDrawCommands):
# 0 nothing, 1 colour(hi, lo), 3 rect(x,y,w,h), 4 fill(x,y,w,h), 6/14/16 text(id,x,y,anchor,font,
# colour), 7 sprite(slot,anim,-,x,y,flags), 9 item ring(x,y,radius,spin,mode,divisor),
# 10 number(value,x,y,anchor,font,colour), 11 char(code,x,y,anchor,font,colour),
# 12 wrapped text(id,x,y,anchor,font,colour,width,firstLine,lines), 17 translate(dx,dy),
# 18 number of flag(slot,x,y,anchor,font,colour), 19 call(script), 20 bar(x,y,w,h,percent),
# 24 label(index,x,y,anchor,font,colour), 100 pop(entry offset, param, ...).
# Entry e of a script is its command e; param 0 is the opcode.

def colour(rgb):
    hi, lo = rgb >> 16, rgb & 0xFFFF
    return (1, hi, lo - 0x10000 if lo >= 0x8000 else lo)


BOX = 0x18284A                  # dialog box fill
EDGE = 0xC0C8E0
CURSOR = (7, 16, 4, 0)          # UI sheet animation 4 (sprite, anim, -); x, y, flags follow
NO = (0,)                       # an empty command that keeps the entry numbers
L, C = 20, 17                   # Graphics TOP|LEFT, TOP|HCENTER
MID_L = 2                       # game anchor: left, centred on y
MID_C = 1                       # game anchor: centred on x and y


def dialog(options, lines):
    """Scripts 1, 2, 67, 68: a question with 2 or 3 options (the op 14 texts), the cursor last.
    Pops textId, option ids, then the speaker name, as executeBlock pushes them (4 or 5)."""
    top = 320 - 40 - lines * 16 - options * 18
    opt_y = 320 - 8 - options * 18
    first = 6                                   # entry of the first option
    pops = [(5, 1)] + [(first + i, 1) for i in range(options)] + [(4, 1)]
    script = [(100,) + sum(pops, ()), colour(BOX), (4, 0, top, 240, 320 - top), colour(EDGE)]
    script += [(6, -1, 10, top + 8, L, 0, 0),                                   # 4 speaker
               (12, -1, 10, top + 26, L, 0, 0, 220, 0, lines)]                  # 5 question
    for i in range(options):
        script.append((14, -1, 34, opt_y + 9 + i * 18, MID_L, 0, 0))            # 6.. options
    script.append(CURSOR + (24, opt_y + 13, 0))                                 # last: cursor
    return script


def text_box():
    """Scripts 6 and 52 (stage 6 text box, stage 13 item found): entry 2 the speaker name,
    entry 3 the paged text (width 7, font 5, first line 8, lines per page 9), entry 4 a picture."""
    return [colour(BOX), (4, 0, 232, 240, 88),
            (6, 1082, 10, 238, L, 0, 0),
            (12, -1, 10, 256, L, 0, 0, 140, 0, 3),
            (7, 19, -1, 0, 200, 300, 0)]


def message(text_id, y=110, h=90):
    """A box with a title line (entry 2 for scripts 57) and the bonus text 1041."""
    return [colour(BOX), (4, 10, y, 220, h),
            (12, text_id, 120, y + 10, C, 0, 0, 200, 0, 4),
            colour(EDGE), (3, 10, y, 219, h - 1)]


SCRIPTS = {
    # main menu bar, drawn at y 288: entry 1 the arrow (x = param 4), entry 2 the label
    0: [colour(0x101830), CURSOR + (120, 4, 0), (6, 1098, 120, -4, MID_C, 0, 0),
        (4, 0, -16, 240, 1)],
    # yes/no confirm: entry 1 the question, entries 2/3 the options (y = param 3), entry 4 the
    # cursor (y = param 5)
    53: [(19, 60), (12, 1010, 120, 110, C, 0, 0, 200, 0, 4),
         (6, 1447, 100, 190, MID_L, 0, 0), (6, 1448, 100, 215, MID_L, 0, 0),
         CURSOR + (86, 190, 0)],
    # dialog choices (executeBlock ops 15/16 push 5 or 4 values)
    1: dialog(3, 2), 68: dialog(3, 4),
    2: dialog(2, 2), 67: dialog(2, 4),
    # item shop: 33 pops the 4 values pushed by paintState (count, max, name, description)
    3: [(19, 33), (6, 1445, 120, 10, MID_C, 0, 0), (24, 0, 120, 300, MID_C, 0, 0)],
    33: [(9, 120, 110, 60, 0, 0, 3),
         (100, 4, 1, 5, 1, 2, 1, 6, 1),        # count -> 5, max -> 6, name -> 3, text -> 7
         colour(0xFFFFFF),
         (6, -1, 120, 200, MID_C, 0, 0),
         (6, 1444, 70, 222, MID_L, 0, 0),
         (10, 0, 130, 216, L, 0, 0),
         (10, 9, 170, 216, L, 0, 1),
         (12, -1, 120, 238, C, 0, 0, 200, 0, 3)],
    # quantity confirm: label 1, the cursor x = entry 5 param 4
    4: [colour(BOX), (4, 20, 130, 200, 60), colour(EDGE), (24, 1, 120, 145, MID_C, 0, 0),
        (6, 1447, 45, 172, MID_L, 0, 0), CURSOR + (27, 172, 0), (6, 1448, 140, 172, MID_L, 0, 0)],
    # messages over the shops: entry 2 the text
    57: message(1354, 120, 60),
    # event notice (yes/no), plain messages
    10: [colour(BOX), (4, 10, 100, 220, 110), (6, 1054, 120, 115, MID_C, 0, 0),
         (12, 1041, 120, 135, C, 0, 0, 200, 0, 3), (6, 1126, 120, 190, MID_C, 0, 0)],
    11: [colour(BOX), (4, 10, 100, 220, 100), (6, 1054, 120, 115, MID_C, 0, 0),
         (12, 1041, 120, 135, C, 0, 0, 200, 0, 3)],
    12: [colour(BOX), (4, 10, 110, 220, 80), (12, 1041, 120, 125, C, 0, 0, 200, 0, 3)],
    13: [colour(BOX), (4, 10, 120, 220, 60), (12, 1455, 120, 140, C, 0, 0, 200, 0, 2)],
    # yes/no over a notice: entry 2 the question, entry 5 the cursor (x = param 4)
    16: [colour(BOX), (4, 10, 100, 220, 100), (12, 1063, 120, 115, C, 0, 0, 200, 0, 3),
         (6, 1447, 85, 170, MID_L, 0, 0), (6, 1448, 143, 170, MID_L, 0, 0), CURSOR + (70, 174, 0)],
    # reward banner: 8 is the frame (entry 5 its colour), 17 the lines (entries 2, 4, 5, 6)
    8: [colour(BOX), (4, 10, 95, 220, 120), NO, NO, NO, colour(0xFF3616), (3, 10, 95, 219, 119)],
    17: [(19, 8), NO, (6, 1130, 120, 112, MID_C, 0, 0), NO, (6, 1421, 120, 140, MID_C, 0, 0),
         (6, 1129, 120, 165, MID_C, 0, 0), (6, 1434, 120, 190, MID_C, 0, 0)],
    # speech bubble growing from the speaker (entry 0 = its position)
    18: [(17, 0, 0), colour(BOX), (4, -20, 0, 40, 14)],
    19: [(17, 0, 0), colour(BOX), (4, -50, 0, 100, 30)],
    20: [(17, 0, 0), colour(BOX), (4, -90, 0, 180, 50)],
    # status: 46 the page, 21 the category tabs (rect y = entry 1 param 2, cursor y = entry 2
    # param 5)
    46: [colour(0x101830), (4, 0, 0, 240, 320), (6, 1457, 120, 8, MID_C, 0, 0),
         (6, 1458, 20, 85, MID_L, 0, 0), (18, 211, 150, 79, L, 0, 0),
         (6, 1461, 20, 100, MID_L, 0, 0), (18, 203, 150, 94, L, 0, 0),
         (6, 1462, 20, 115, MID_L, 0, 0), (18, 204, 150, 109, L, 0, 0),
         (6, 1463, 20, 130, MID_L, 0, 0), (18, 205, 150, 124, L, 0, 0),
         (6, 1459, 20, 145, MID_L, 0, 0), (18, 201, 110, 139, L, 0, 0), (18, 206, 150, 139, L, 0, 0),
         (6, 1460, 20, 160, MID_L, 0, 0), (18, 202, 110, 154, L, 0, 0), (18, 207, 150, 154, L, 0, 0),
         (6, 1465, 20, 175, MID_L, 0, 0), (18, 208, 110, 169, L, 0, 0), (18, 209, 150, 169, L, 0, 0),
         (6, 1464, 20, 190, MID_L, 0, 0), (18, 210, 150, 184, L, 0, 0)],
    21: [colour(0x3050A0), (4, 10, 205, 220, 16), CURSOR + (18, 210, 0)]
        + [(6, 1450 + i, 30, 213 + 18 * i, MID_L, 0, 0) for i in range(5)],
    # equipment list (4 lines): 1 highlight (y = param 2), 3 cursor (y = param 5), 4..7 names,
    # 8..11 prices, 12..15 owned counts, 16..19 spare (param 6 only)
    37: [colour(0x3050A0), (4, 4, 1521, 232, 14), colour(0xFFFFFF), CURSOR + (10, 1526, 0)]
        + [(6, -1, 20, 28 + 15 * i, MID_L, 0, 0) for i in range(4)]
        + [(10, 0, 190, 22 + 15 * i, 8, 0, 1) for i in range(4)]
        + [(10, 0, 232, 22 + 15 * i, 8, 0, 1) for i in range(4)]
        + [(0, 0, 0, 0, 0, 0, -1) for i in range(4)],
    35: [colour(0xFFFFFF), (6, 1023, 120, 8, MID_C, 0, 0)],
    # 36 (drawn at y 210 while equipping) shows the list at its own place
    36: [(17, 0, -210), (19, 37)],
    # 38 (drawn at y 95): per stat a sign character (entry 2s) and the difference (2s + 1)
    38: sum([[(11, 32, 190, 20 + 15 * s, MID_L, 0, 0), (10, 0, 200, 14 + 15 * s, L, 0, 0)]
             for s in range(3)], []),
    # equipment shop: 48 entry 0 the category ring (spin = param 4, buy 0 / sell 1 = param 5)
    48: [(9, 120, 220, 40, 0, 0, 3), colour(0x101830), (19, 35), (19, 37), (19, 38)],
    47: [colour(BOX), (4, 20, 110, 200, 80), colour(EDGE), NO,
         (12, 1261, 120, 125, C, 0, 0, 190, 0, 2), CURSOR + (73, 170, 0),
         (6, 1447, 85, 166, MID_L, 0, 0), (6, 1448, 145, 166, MID_L, 0, 0)],
    # destinations: 4 highlight (y = param 2), 5..8 the lines (labels 0..3, colour param 6),
    # 9..12 markers (anim = param 2), 13 the cursor (y = param 5)
    49: [colour(0x101830), (6, 1449, 120, 100, MID_C, 0, 0), colour(0x3050A0), NO,
         (4, 10, 118, 220, 20)]
        + [(24, i, 30, 128 + 24 * i, MID_L, 0, 0) for i in range(4)]
        + [(7, 16, -1, 0, 222, 128 + 24 * i, 0) for i in range(4)]
        + [CURSOR + (18, 118, 0)],
    # roulette (stage 22): the ring, spin = param 4, divisor = param 6
    50: [(9, 120, 160, 60, 0, 0, 1)],
    # the box behind script 53
    60: [colour(BOX), (4, 20, 95, 200, 140), colour(EDGE), (3, 20, 95, 199, 139)],
    # item ring (subState 12) and text box of stage 13
    52: text_box()[:4] + [(7, 19, -1, 0, 200, 300, 0), (6, 1456, 120, 224, MID_C, 0, 0)],
    6: text_box(),
    # effects: 5 a speech text over an actor (pops id, page, width), 41 an icon (pops anim)
    5: [(100, 3, 1, 3, 8, 4, 1), colour(BOX), (4, -45, -44, 90, 30),
        (12, -1, 0, -40, C, 0, 0, 80, 0, 2), (0, 0)],
    41: [(100, 1, 2), (7, 16, 0, 0, 0, -30, 0)],
    # play HUD: 23 the bars (pops health %, energy %; entry 3 param 2 = the heart animation,
    # entry 7 param 3 = the XP bar width), 51 the gauge (pops its animation), 43 a flash
    23: [(100, 5, 5, 8, 5), colour(0x000000), (4, 0, 0, 240, 40), (7, 16, 1, 0, 10, 12, 0),
         colour(0xE02020), (20, 24, 6, 100, 7, 100), colour(0x4080FF), (4, 24, 32, 0, 3),
         (20, 24, 18, 100, 7, 100), (18, 211, 234, 4, 8 | 16, 0, 0), (18, 210, 234, 20, 8 | 16, 0, 1)],
    51: [(100, 1, 2), (7, 16, 32, 0, 150, 20, 0)],
    43: [colour(0xFFFFFF), (4, 0, 40, 240, 280)],
    45: [],
    58: [],
}

N_SCRIPTS = 69                  # drawRecordOffsets must cover index 68


def script_pool():
    pool, starts = [], []
    for i in range(N_SCRIPTS):
        starts.append(len(pool))
        cmds = SCRIPTS.get(i, [])
        pool.append(len(cmds))
        for cmd in cmds:
            pool.append(len(cmd))
            pool.extend(cmd)
    return starts, pool


# ---- tables ---------------------------------------------------------------------------------

N_TYPES = 106                   # configData covers every entity type the loader knows (0..105)
SPRITE_OF_TYPE = {1: 0, 5: 2, 8: 3, 10: 4}   # default sprite slot per type; -1 none


def stat_rows():
    """Actor.statTable, one row per tier (the hero's level and the creatures' tier): 1 most HP,
    2-4 attack, defence, agility, 6 a creature's attack power (a pickup's XP), 7 a creature's
    most HP (a pickup's gold), 8 most MP, 9 the hero's attack power, 10 XP to the next level,
    12 a speed; other columns 0. A hit takes about attack x power / defence."""
    rows = []
    for t in range(10):
        rows.append([t, 40 + 20 * t, 4 + 2 * t, 4 + 2 * t, 5 + t, 0, 5 + 5 * t, 16 + 8 * t,
                     20 + 10 * t, 6, 30 + 30 * t, 0, 5])
    return rows


def equipment():
    """equipmentTables[c]: [0] item id, [1..2] stat pair, [3] name, [4] price, [5..7] attack,
    defence, agility added, [13] level needed, [14..17] extras; 18 columns."""
    cats = []
    for c in range(5):
        rows = []
        for r in range(5):
            row = [0] * 18
            row[0] = EQUIP_FIRST_ID + c * 5 + r
            row[3] = EQUIP_NAME_ID + c * 5 + r
            row[4] = 0 if r == 0 else 60 * r * r
            row[5 + c % 3] = 2 * r
            row[13] = max(0, r - 2)
            rows.append(row)
        cats.append(rows)
    return cats


# Animation sets (Actor.animStarts index: 0 the hero, else the creature's kind), records [action,
# base frame (3 per facing), duration ms (0 = held), speed (8.8 px per frame), follow-up (-1
# none, -2 dead)]: 0 stand, 2 walk, 4 attack (a hit), 6 dying, 132 the hero uses a ring item.
ANIMATIONS = {
    0: [[0, 0, 0, 0, -1], [2, 3, 0, 1024, -1], [4, 6, 500, 0, 0], [132, 0, 500, 0, 0]],
    5: [[0, 0, 0, 0, -1], [2, 3, 0, 512, -1], [4, 6, 500, 0, 0], [6, 9, 1000, 0, -2]],
    10: [[0, 0, 0, 0, -1]],
}

# quest destinations, group 0: [name, block layer to run (travel), level needed, level where the
# target is, target entity type]
DESTINATIONS = [[1491, 4, 0, 1, 8], [1492, 5, 0, 1, 5], [1493, 5, 6, 1, 5], [1494, 5, 9, 1, 5]]


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def table(rows, cols=None):
    cols = len(rows[0]) if rows else (cols or 0)
    return struct.pack('>hh', len(rows), cols) + b''.join(shorts(r) for r in rows)


def build():
    out = bytearray()
    # 1 configData
    out += struct.pack('>B', N_TYPES)
    out += bytes((SPRITE_OF_TYPE.get(t, -1) & 0xFF) for t in range(N_TYPES))
    # 2 frameData: table 0 26 rows, table 1 4 rows, 4 bytes each (remap slots, all 0)
    frame_tables = [(26, 4), (4, 4)]
    out += struct.pack('>B', len(frame_tables))
    for rows, width in frame_tables:
        out += struct.pack('>BB', rows, width) + bytes(rows * width)
    # 3 altFrameData: every row empty
    for rows, width in frame_tables:
        out += bytes(rows)
    # 4 strings
    out += struct.pack('<h', LAST_STRING - 1000 + 1)
    for i in range(1000, LAST_STRING + 1):
        out += utf(STRINGS.get(i, ''))
    # 5 stateTable, 6 attributeTable, 7 offsetTable
    out += table(stat_rows())
    out += table([], 0)
    out += table([[0, 0, 0, 256, 256, 256, 256, 256, 256], [5, 0, 0, 256, 256, 256, 256, 256, 256]])
    # 8 equipmentTables[0..4]
    for rows in equipment():
        out += table(rows)
    # 9 destinationTables (signed byte group count)
    out += struct.pack('>b', 1)
    out += struct.pack('>hh', len(DESTINATIONS), 5) + b''.join(shorts(d) for d in DESTINATIONS)
    # 10 animStarts, 11 animData: animation sets 0 (hero), 5 (enemy) and 10 (pickup) hold the
    # records of ANIMATIONS; every other set holds one record, action 0 held until stopped
    anim_data = [1, 0, -4, 32767, 0, -1]
    bounds = [0] * 160
    for anim, records in ANIMATIONS.items():
        bounds[anim] = len(anim_data)
        anim_data += [len(records)] + sum(records, [])
    out += struct.pack('>h', 160) + shorts(bounds)
    out += struct.pack('>h', len(anim_data)) + shorts(anim_data)
    # 12 draw script starts, 13 draw script pool
    starts, pool = script_pool()
    out += struct.pack('>h', len(starts)) + shorts(starts)
    out += struct.pack('>h', len(pool)) + shorts(pool)
    # 14 sine 0..90 x 256, 15 tangent boundaries in 16.16 (entry k = tan(k + 0.5 degrees))
    out += struct.pack('>b', 91) + b''.join(
        struct.pack('>i', round(256 * math.sin(math.radians(a)))) for a in range(91))
    out += struct.pack('>b', 90) + b''.join(
        struct.pack('>i', round(65536 * math.tan(math.radians(a + 0.5)))) for a in range(90))
    return bytes(out)


def main():
    res.write('config', build())


if __name__ == '__main__':
    main()
