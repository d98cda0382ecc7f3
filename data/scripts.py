"""Writes /scripts, the block scripts and the action table (data/scripts.txt has the layout).

Payload: s16 LE layer count; per layer u8 block count, per block u8 length + bytes; s16 LE
action count, 13 bytes each. Shorts inside blocks and the action table are little-endian.
Strings below 1000 are the level's own strings (data/levels.py), from 1000 the UI strings.
"""
import struct

import res

EVENT = 1                       # trigger bit: event 1 (talking to an actor, a checkpoint)


def s(v):
    return struct.pack('<h', v)


# ops (GameCanvas.executeBlock)
def teleport(x, y, camera=-1):       # op 0: position in 4/5-pixel units
    return bytes([0]) + s(x) + s(y) + s(camera)


def gold(amount):                    # op 1 mode 1: add gold
    return bytes([1, 1]) + s(amount)


def xp(amount):                      # op 2: add experience
    return bytes([2]) + s(amount)


def text_box(text, speaker=-1):      # op 9: text box; speaker -1 = the actor's name (attrs[11])
    return bytes([9]) + s(text) + s(speaker)


def choice2(question, a, b):         # op 16: two-way dialog; the result goes to flags[255]
    return bytes([16]) + s(question) + s(a) + s(b)


def give_item(key):                  # op 27 shows actionTable row key, op 17 takes it on "yes"
    return bytes([27]) + s(key) + bytes([17])


def set_action(key, action):         # op 47: entity `key` takes action `action` (setAction)
    return bytes([47]) + s(key) + bytes([action])


IF_0, ELIF_1, END = bytes([20]), bytes([21]), bytes([22])   # on flags[255]: 0, 1, end
END_17 = bytes([19])                 # end of an op 17 branch
BUY, SELL = bytes([29]), bytes([30])  # shops: equipment if the actor is type 8 flavour 4
MIRROR, VARIANT = bytes([39]), bytes([34])


def block(ops, trigger=EVENT, result=0):
    """[0] trigger mask, [1] condition bits (none), [2] result, then the ops."""
    body = bytes([trigger, 0, result]) + b''.join(ops)
    assert len(body) <= 255
    return body


# layer = linkId; each a list of blocks (scanned from the last)
LAYERS = [
    # 0 shopkeeper: greets, asks buy or sell, opens the item shop
    [block([text_box(4), choice2(5, 6, 7), IF_0, BUY, ELIF_1, SELL, END])],
    # 1 traveller (id 6, flavour 22): shows item 0, on "yes" takes it and gets gold and XP;
    # then takes action 12, which opens the quest-destination list
    [block([give_item(0), gold(50), xp(20), END_17, set_action(6, 12)])],
    # 2 armourer (type 8 flavour 4): greets, opens the equipment shop
    [block([text_box(8), BUY])],
    # 3 run on the hero by the level's timeline (checkpoint): a welcome text, some gold
    [block([text_box(2, 1082), gold(20)])],
    # 4, 5 travel (quest destinations): move the hero
    [block([teleport(80, 160)])],
    [block([teleport(320, 240)])],
    # 6 sage: a text, then mirror map and variant switch; the hero goes to the same spot on the
    # mirror map, which lies right of the normal one (x + 480 px on level 1)
    [block([text_box(10), MIRROR, VARIANT, teleport(464, 188)])],
    # 7 the sage on the mirror map: the same, back to the normal map
    [block([text_box(10), MIRROR, VARIANT, teleport(80, 188)])],
]

# actionTable rows: name, gold, XP, third bonus, held-item label (LE shorts), 2 spare bytes,
# byte 12 bit 0 = message box 11 instead of 5, bit 1 = held in slot heldItem1
ACTIONS = [
    (1092, 50, 20, 0, 1092, 0),
    (1091, 0, 10, 0, 1091, 2),
]


def build():
    out = bytearray(s(len(LAYERS)))
    for layer in LAYERS:
        out += bytes([len(layer)])
        for b in layer:
            out += bytes([len(b)]) + b
    out += s(len(ACTIONS))
    for name, g, x, third, label, bits in ACTIONS:
        out += s(name) + s(g) + s(x) + s(third) + s(label) + bytes([0, 0, bits])
    return bytes(out)


def main():
    res.write('scripts', build())


if __name__ == '__main__':
    main()
