"""Sprite sheets in the format Sprite.load reads (the comment at the top of Sprite.java has it).

Payload, big-endian:
    u8  bands                      colour variants, stacked as equal bands in the image
    u16 R, R x (u16 x, u16 y, u8 w, u8 h)                      rectangles of band 0
    u16 F, (F + 1) x u16 partStart, parts x (u16 rect, s16 dx, s16 dy, s8 slot)   frames
    u8 boxes; if 1: (F + 1) x u16 frameStarts, boxes x (s8 x, s8 y, u8 w, u8 h)   frame boxes
    u16 A, (A + 1) x u16 stepStart, steps x (u16 frame, u8 ticks)               animations
    the rest: a PNG

What is written here (all art is a blank placeholder):
    /fonts      font 0 (slot 58: 3x5 glyphs scaled 2, 4 colours), font 1 (slot 59: scaled 4,
                2 colours), each 94 ASCII glyphs ('!'..'~') then the extra glyphs of GameCanvas'
                list; then the UI sheet (slot 16): a small box per animation 0..255.
    /sprites    one record (byte slot, int size, payload) for every slot 0..57 but 16, then -1.
                Each sheet: a box in the slot's colour, 4 frames, 256 animations of 4 ticks.
    tilesets    write_tileset(name): 240 tiles of 20x20, 4 colour variants (day, dusk, night,
                grey); 16 tile pictures repeat over the 240 frames.
    /m.png, /b.png, /logo.png, /splash.png: plain pictures.

API for the other generators (run from data/):
    from sprites import write_tileset, sprite_payload
    write_tileset('/t1')         writes src/main/resources/t1 (leading '/' optional)
    sprite_payload(slot)         the placeholder payload of a level sprite slot (bytes)
"""
import os
import struct
import unicodedata
import zlib

import res

# ---- PNG (RGBA, 8 bit) ----------------------------------------------------------------------


def png(rows):
    """rows: list of bytearray, 4 bytes per pixel."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    h = len(rows)
    w = len(rows[0]) // 4
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def canvas(w, h, rgba=(0, 0, 0, 0)):
    return [bytearray(bytes(rgba) * w) for _ in range(h)]


def fill(rows, x, y, w, h, rgb, alpha=255):
    px = bytes(rgb) + bytes([alpha])
    for j in range(y, y + h):
        rows[j][4 * x:4 * (x + w)] = px * w


def box(rows, x, y, w, h, rgb, edge):
    fill(rows, x, y, w, h, edge)
    if w > 2 and h > 2:
        fill(rows, x + 1, y + 1, w - 2, h - 2, rgb)


def shade(rgb, f):
    return tuple(max(0, min(255, int(c * f))) for c in rgb)


def starts(lists):
    """u16 count, then count + 1 u16 start indices of the lists' items laid end to end."""
    out = struct.pack('>H', len(lists))
    start = 0
    for items in lists + [[]]:
        out += struct.pack('>H', start)
        start += len(items)
    return out


# ---- the sheet builder ----------------------------------------------------------------------


class Sheet:
    """Band 0 is w x h; paint(band, rows, x0, y0) draws one band at (x0, y0) of the image."""

    def __init__(self, w, h, bands, paint):
        self.w, self.h, self.bands, self.paint = w, h, bands, paint
        self.rects, self.frames, self.boxes, self.anims = [], [], [], []

    def rect(self, x, y, w, h):
        self.rects.append((x, y, w, h))
        return len(self.rects) - 1

    def frame(self, parts, boxes=()):
        """parts: (rect, dx, dy, slot); boxes: (x, y, w, h), the first is the body box."""
        self.frames.append(list(parts))
        self.boxes.append(list(boxes))
        return len(self.frames) - 1

    def payload(self):
        out = bytearray(struct.pack('>BH', self.bands, len(self.rects)))
        for r in self.rects:
            out += struct.pack('>HHBB', *r)
        out += starts(self.frames)
        for f in self.frames:
            for p in f:
                out += struct.pack('>Hhhb', *p)
        has_boxes = any(self.boxes)
        out += struct.pack('>B', has_boxes)
        if has_boxes:
            out += starts(self.boxes)[2:]
            for b in self.boxes:
                for r in b:
                    out += struct.pack('>bbBB', *r)
        out += starts(self.anims)
        for a in self.anims:
            for step in a:
                out += struct.pack('>HB', *step)
        rows = canvas(self.w, self.h * self.bands)
        for band in range(self.bands):
            self.paint(band, rows, 0, band * self.h)
        return bytes(out + png(rows))


# ---- fonts ----------------------------------------------------------------------------------

# 3x5 glyphs for '!'..'`' and '{'..'~'; 'a'..'z' use the capitals.
GLYPHS = {
    '!': '.#. .#. .#. ... .#.', '"': '#.# #.# ... ... ...', '#': '#.# ### #.# ### #.#',
    '$': '.## ##. .#. .## ##.', '%': '#.# ..# .#. #.. #.#', '&': '.#. #.# .#. #.# .##',
    "'": '.#. .#. ... ... ...', '(': '..# .#. .#. .#. ..#', ')': '#.. .#. .#. .#. #..',
    '*': '... #.# .#. #.# ...', '+': '... .#. ### .#. ...', ',': '... ... ... .#. #..',
    '-': '... ... ### ... ...', '.': '... ... ... ... .#.', '/': '..# ..# .#. #.. #..',
    '0': '### #.# #.# #.# ###', '1': '.#. ##. .#. .#. ###', '2': '### ..# ### #.. ###',
    '3': '### ..# .## ..# ###', '4': '#.# #.# ### ..# ..#', '5': '### #.. ### ..# ###',
    '6': '### #.. ### #.# ###', '7': '### ..# ..# .#. .#.', '8': '### #.# ### #.# ###',
    '9': '### #.# ### ..# ###', ':': '... .#. ... .#. ...', ';': '... .#. ... .#. #..',
    '<': '..# .#. #.. .#. ..#', '=': '... ### ... ### ...', '>': '#.. .#. ..# .#. #..',
    '?': '### ..# .## ... .#.', '@': '.#. #.# ### #.. .##', 'A': '.#. #.# ### #.# #.#',
    'B': '##. #.# ##. #.# ##.', 'C': '.## #.. #.. #.. .##', 'D': '##. #.# #.# #.# ##.',
    'E': '### #.. ##. #.. ###', 'F': '### #.. ##. #.. #..', 'G': '.## #.. #.# #.# .##',
    'H': '#.# #.# ### #.# #.#', 'I': '### .#. .#. .#. ###', 'J': '..# ..# ..# #.# .#.',
    'K': '#.# #.# ##. #.# #.#', 'L': '#.. #.. #.. #.. ###', 'M': '#.# ### ### #.# #.#',
    'N': '##. #.# #.# #.# #.#', 'O': '.#. #.# #.# #.# .#.', 'P': '##. #.# ##. #.. #..',
    'Q': '.#. #.# #.# ##. .##', 'R': '##. #.# ##. #.# #.#', 'S': '.## #.. .#. ..# ##.',
    'T': '### .#. .#. .#. .#.', 'U': '#.# #.# #.# #.# ###', 'V': '#.# #.# #.# #.# .#.',
    'W': '#.# #.# ### ### #.#', 'X': '#.# #.# .#. #.# #.#', 'Y': '#.# #.# .#. .#. .#.',
    'Z': '### ..# .#. #.. ###', '[': '##. #.. #.. #.. ##.', '\\': '#.. #.. .#. ..# ..#',
    ']': '.## ..# ..# ..# .##', '^': '.#. #.# ... ... ...', '_': '... ... ... ... ###',
    '`': '#.. .#. ... ... ...', '{': '..# .#. ##. .#. ..#', '|': '.#. .#. .#. .#. .#.',
    '}': '#.. .#. .## .#. #..', '~': '... ..# ### #.. ...',
    '\u2190': '... #.. ### #.. ...', '\u2191': '.#. ### .#. .#. .#.',
    '\u2192': '... ..# ### ..# ...', '\u2193': '.#. .#. .#. ### .#.',
}
BOX = '### #.# #.# #.# ###'
# The extra characters GameCanvas draws as frames 94.. (its charWidth/drawTextRange list).
EXTRA = ('\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd'
         '\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc'
         + ''.join(chr(c) for c in range(0x410, 0x430)) + '\u2190\u2191\u2192\u2193\u2640\u2642')


def glyph(c):
    if c in GLYPHS:
        return GLYPHS[c]
    base = unicodedata.normalize('NFD', c)[0].upper()
    if base in GLYPHS and base != c:
        return GLYPHS[base]
    if c == '\u00a1':
        return GLYPHS['!']
    if c == '\u00bf':
        return GLYPHS['?']
    return BOX


def font(scale, colours):
    chars = [chr(c) for c in range(33, 127)] + list(EXTRA)
    pictures = []
    for c in chars:
        if glyph(c) not in pictures:
            pictures.append(glyph(c))
    gw, gh = 3 * scale, 5 * scale
    cols = 16
    lines = (len(pictures) + cols - 1) // cols

    def paint(band, rows, x0, y0):
        for i, pic in enumerate(pictures):
            x, y = x0 + i % cols * gw, y0 + i // cols * gh
            for j, line in enumerate(pic.split()):
                for k, ch in enumerate(line):
                    if ch == '#':
                        fill(rows, x + k * scale, y + j * scale, scale, scale, colours[band])

    s = Sheet(cols * gw, lines * gh, len(colours), paint)
    for i in range(len(pictures)):
        s.rect(i % cols * gw, i // cols * gh, gw, gh)
    for c in chars:
        s.frame([(pictures.index(glyph(c)), 0, 0, -1)])
    return s.payload()


# ---- placeholder sheets ---------------------------------------------------------------------


def colour(slot):
    return ((slot * 67) % 200 + 40, (slot * 131) % 200 + 40, (slot * 29) % 200 + 40)


def boxes_sheet(rgb, w, h, anims, bands):
    """4 frames: a w x h box anchored at its bottom centre, with a mark that moves per frame;
    every animation 0..anims-1 shows frames 0..3 for one tick each."""
    def paint(band, rows, x0, y0):
        c = shade(rgb, 1 + 0.3 * band)
        for i in range(4):
            box(rows, x0 + i * w, y0, w, h, c, shade(c, 0.5))
            fill(rows, x0 + i * w + 1 + i * (w - 4) // 3, y0 + 1, 2, 2, (255, 255, 255))

    s = Sheet(4 * w, h, bands, paint)
    for i in range(4):
        r = s.rect(i * w, 0, w, h)
        s.frame([(r, -(w // 2), -h, -1)], [(-(w // 2), -h, w, h), (-(w // 2) - 4, -h - 4, w + 8, h + 8)])
    s.anims = [[(i, 1) for i in range(4)] for _ in range(anims)]
    return s.payload()


def sprite_payload(slot):
    """The placeholder sheet of level sprite slot `slot` (0 is the hero)."""
    if slot == 0:
        return boxes_sheet((60, 110, 220), 16, 32, 256, 2)
    return boxes_sheet(colour(slot), 16, 24, 256, 2)


def ui_sheet():
    """Slot 16: the same boxes, small and centred on the point they are drawn at."""
    def paint(band, rows, x0, y0):
        for i in range(4):
            box(rows, x0 + i * 12, y0, 12, 12, (250, 220, 60), (120, 80, 0))
            fill(rows, x0 + i * 12 + 2 + i * 2, y0 + 2, 2, 2, (255, 255, 255))

    s = Sheet(48, 12, 1, paint)
    for i in range(4):
        s.frame([(s.rect(i * 12, 0, 12, 12), -6, -6, -1)], [(-6, -6, 12, 12)])
    s.anims = [[(i, 1) for i in range(4)] for _ in range(256)]
    return s.payload()


# ---- tilesets -------------------------------------------------------------------------------

TILE_COLOURS = [(90, 160, 70), (200, 100, 60), (40, 50, 110), (120, 120, 120)]


def tileset_payload():
    def paint(band, rows, x0, y0):
        for i in range(16):
            c = shade(TILE_COLOURS[band], 0.6 + 0.05 * i)
            box(rows, x0 + i % 4 * 20, y0 + i // 4 * 20, 20, 20, c, shade(c, 0.7))
            fill(rows, x0 + i % 4 * 20 + 2 + i, y0 + i // 4 * 20 + 2, 2, 2, shade(c, 1.3))

    s = Sheet(80, 80, 4, paint)
    for i in range(16):
        s.rect(i % 4 * 20, i // 4 * 20, 20, 20)
    for t in range(240):
        s.frame([(t % 16, 0, 0, -1)])
    return s.payload()


def write_tileset(name):
    res.write(name.lstrip('/'), tileset_payload())


# ---- the files ------------------------------------------------------------------------------


def write_png(name, w, h, rgb):
    rows = canvas(w, h, rgb + (255,))
    with open(os.path.join(res.OUT, name), 'wb') as f:
        f.write(png(rows))


def main():
    fonts = bytearray()
    for p in (font(2, [(255, 255, 255), (255, 230, 80), (255, 80, 80), (100, 230, 100)]),
              font(4, [(255, 255, 255), (255, 230, 80)]), ui_sheet()):
        fonts += struct.pack('>i', len(p)) + p
    res.write('fonts', fonts)

    sprites = bytearray()
    for slot in range(58):
        if slot != 16:
            p = sprite_payload(slot)
            sprites += struct.pack('>bi', slot, len(p)) + p
    sprites += struct.pack('>b', -1)
    res.write('sprites', sprites)

    write_png('m.png', 100, 40, (30, 60, 120))
    write_png('b.png', 100, 40, (120, 30, 30))
    write_png('logo.png', 120, 60, (40, 40, 40))
    write_png('splash.png', 240, 320, (20, 30, 60))


if __name__ == '__main__':
    main()
