"""Writes the level packs /d1 (levels 1-5), /d2 (6-14) and /d3 (15 and up), and the tilesets
they name (data/levels.txt has the layout and the content).

A pack is records of u8 level id, s32 length, payload; the payload is read by advanceLoad
steps 4 to 14: entities, timeline scripts, strings, tiles, background, alternate map.
"""
import struct

import res
from sprites import write_tileset

TILESET, ALT_TILESET = '/t1', '/t2'

# every level id in levelOrder, plus 31 (the title sequence)
LEVELS = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 22, 23, 24, 25, 26, 30,
          31, 33]

END_SCRIPT = 10                 # the timeline that ends a level
INTRO_SCRIPT = 9                # level 1's welcome
QTE_SCRIPT = 12                 # level 1's button-mash test (failing it is game over)
TITLE_SCRIPT = 50               # level 31's title pan


def le(*values):
    return b''.join(struct.pack('<h', v) for v in values)


# ---- entities: [type, id, x px, y px, flags, start animation, type-specific ...] -----------

# Flags 0x100 and 0x200: the entity stays in the map in both variants that toggleVariant
# switches between on levels 4 and up (others are hidden by it).
VARIANTS = 0x300


def hero(x, y):
    return [1, 1, x, y, VARIANTS | 0x10, 0]


def npc(id_, x, y, layer, name, flavour=0, sprite=3):
    """Type 8 actor: [8] flavour (4 equipment shop, 22 quest destinations), [9] its
    block-script layer (linkId), [10] frames row, [11] name string, [12] sprite, [13] -1,
    [14] facing angle."""
    return [8, id_, x, y, 0x10, 0, 0, 0, 0, 0, flavour, layer, 0, name, sprite, -1, 90]


def plate(id_, x, y, script, sprite=5):
    """Type 22 actor in mode 4 (reacts to the hero standing on it; flag 8 sets it to action 112
    when the view reaches it): [4] mode, [5] the id it
    activates (a timeline script id when no entity has it), [6] sprite, [7], [8] -1."""
    return [22, id_, x, y, VARIANTS | 8, 0, 4, script, sprite, -1, -1]


def entity_block(records):
    out = bytearray()
    for r in records:
        out += bytes([len(r)]) + le(*r)
    return bytes(out)


def level1_entities():
    return [
        hero(60, 140),
        npc(2, 140, 110, 0, 1),                          # shopkeeper: item shop
        npc(3, 220, 110, 2, 9, flavour=4),               # armourer: equipment shop
        [5, 4, 360, 220, 0x10, 0, 0, 0, 0, 0, 0, 0],     # enemy (Pickup, tier from attrs[9] 0)
        [10, 5, 200, 250, 0x10, 0, 0, 0, 0, 0, 0, 5],    # pickup (type 10, tier attrs[9] 5)
        npc(6, 300, 100, 1, 11, flavour=22),             # traveller: quest destinations, gift
        npc(7, 100, 250, 6, 12),                         # sage: mirror map and variant
        npc(14, 580, 250, 7, 12),                        # the sage on the mirror map: way back
        region(8, 480, 400),                             # trigger region: the whole map
        region(15, 480, 400, 480),                       # the mirror map, right of it
        plate(11, 440, 240, END_SCRIPT),                 # steps on it: the level ends
    ] + [[0, i, 40 + 40 * k, 60, 0, 0, 13, 0, 0, 0, 0] for k, i in enumerate((196, 198, 199, 200))] + [
        plate(13, 440, 60, QTE_SCRIPT, 32)]              # a QTE (sprite 32, its meter, loads)


def region(id_, w, h, x=0):
    """Type 83: a rectangle whose entities are set up and activated when the view reaches it."""
    return [83, id_, x, 0, 0, w, h]


def plain_entities():
    return [hero(60, 140), region(8, 280, 320), plate(11, 180, 200, END_SCRIPT)]


# ---- timeline scripts ---------------------------------------------------------------------

def keyframe(time, *actions):
    return le(time) + bytes([len(actions)]) + b''.join(actions)


def act38(sub, data):           # game event
    return bytes([38]) + le(sub, data)


def move_camera(x, y):          # action 11: camera (or entity) to x, y by the keyframe time
    return bytes([11]) + le(x, y)


def camera_track(*keyframes):
    return bytes([1, 0]) + le(len(keyframes)) + b''.join(keyframes)


def script(id_, *tracks):
    return le(id_) + bytes([len(tracks), 0, 0]) + b''.join(tracks)


def scripts(*items):
    return bytes([len(items)]) + b''.join(items)


def end_script(text):
    # a fade (38/2), a text box (level string `text`), then the level end (38/5: end-of-level
    # story, next level)
    return script(END_SCRIPT, camera_track(keyframe(0, act38(2, 0)), keyframe(1, act38(1, text)),
                                           keyframe(3, act38(5, 0))))


# ---- maps ---------------------------------------------------------------------------------

def tile_map(cols, rows, tileset, pattern=0):
    ids, kinds = bytearray(), bytearray()
    for r in range(rows):
        for c in range(cols):
            border = r in (0, rows - 1) or c in (0, cols - 1)
            ids.append(1 if border else 2 + (c + r + pattern) % 4)
            kinds.append(30 if border else 0)
    flips = bytes((cols * rows + 3) // 4)
    empty = bytes([0xFF]) * (cols * rows)

    def block(data):
        return struct.pack('>i', len(data)) + bytes(data)

    def utf(s):
        return struct.pack('>H', len(s)) + s.encode()
    return (le(cols, rows) + block(ids) + block(flips) + utf(tileset) + block(empty) + block(flips)
            + utf(tileset) + block(kinds))


def strings(items):
    out = le(len(items))
    for t in items:
        b = t.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


LEVEL1_STRINGS = [
    'The prologue is over. A long road lies ahead.',      # 0 end-of-level story
    'Shopkeeper',                                         # 1
    'Welcome! Walk with the arrows, talk with 5.',         # 2
    'You found the way out.',                             # 3
    'Fine goods here, friend. Herbs heal, ethers bring back magic.',  # 4 (two pages)
    'What do you want?',                                  # 5
    'Buy',                                                # 6
    'Sell',                                               # 7
    'Armour and arms for sale.',                          # 8
    'Armourer',                                           # 9
    'Watch the world change!',                            # 10
    'Traveller',                                          # 11
    'Sage',                                               # 12
]


def payload(level):
    if level == 1:
        ents = level1_entities()
        tl = scripts(script(INTRO_SCRIPT, camera_track(keyframe(0, act38(9, 3)))), end_script(3),
                     script(QTE_SCRIPT, camera_track(keyframe(0, act38(10, 0)))))
        text = LEVEL1_STRINGS
        cols, rows = 24, 20
    elif level == 31:
        ents = [hero(120, 160), region(8, 480, 320), plate(12, 120, 160, TITLE_SCRIPT)]
        tl = scripts(script(TITLE_SCRIPT, camera_track(
            keyframe(0, move_camera(0, 0)), keyframe(36, move_camera(240, 0)),
            keyframe(48, act38(18, 0)))))
        text = ['']
        cols, rows = 24, 16
    else:
        ents = plain_entities()
        tl = scripts(end_script(1))
        text = ['Stage clear.', 'The way on is open.']
        cols, rows = 14, 16
    ent = entity_block(ents)
    out = struct.pack('>i', len(ent)) + ent
    out += struct.pack('>i', len(tl)) + tl
    out += strings(text)
    out += bytes([0]) + tile_map(cols, rows, TILESET)
    out += bytes([0])                                    # no background layer
    if level == 1:
        out += bytes([1, 0]) + tile_map(cols, rows, ALT_TILESET, 2)   # the mirror map
    else:
        out += bytes([0])
    return out


def pack(levels):
    out = bytearray()
    for level in levels:
        p = payload(level)
        out += struct.pack('>Bi', level, len(p)) + p
    return bytes(out)


def main():
    res.write('d1', pack([l for l in LEVELS if l <= 5]))
    res.write('d2', pack([l for l in LEVELS if 6 <= l <= 14]))
    res.write('d3', pack([l for l in LEVELS if l >= 15]))
    write_tileset(TILESET)
    write_tileset(ALT_TILESET)


if __name__ == '__main__':
    main()
