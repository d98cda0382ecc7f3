"""Writes /sound, the file GameCanvas.loadSounds reads through openResource (data/sound.txt).

Payload: u8 count, then per sound id an int (big-endian) length and that many bytes; length 0
leaves the id silent. Every clip is a tiny WAV (8 kHz, 8-bit, mono) made here from a list of
notes, so playSound hands it to Manager.createPlayer as "audio/x-wav" (it starts with "RIFF").
"""
import io
import math
import struct
import wave

import res

RATE = 8000

# id: (notes as (frequency Hz, milliseconds), volume 0..1); frequency 0 is a rest
CLIPS = {
    1: ([(1200, 30)], 0.4),                                  # cursor
    2: ([(900, 40), (1400, 60)], 0.5),                       # confirm
    5: ([(300, 80)], 0.5),                                   # thud
    7: ([(200, 50), (150, 50)], 0.6),                        # hit
    9: ([(600, 60), (400, 80)], 0.5),                        # break
    10: ([(500, 60), (700, 60)], 0.5),
    11: ([(1000, 50), (1300, 50), (1600, 80)], 0.5),         # purchase
    13: ([(80, 150)], 0.7),                                  # shake
    14: ([(523, 200), (659, 200), (784, 200), (659, 200), (523, 400)], 0.4),   # level music
    16: ([(784, 80), (1047, 120)], 0.5),                     # item
    17: ([(660, 60), (880, 60), (1320, 100)], 0.5),
    18: ([(392, 200), (523, 200), (659, 200), (784, 400)], 0.4),              # title
    19: ([(440, 200), (349, 200), (294, 400)], 0.4),         # game over, variant change
    21: ([(330, 200), (392, 200), (440, 200), (392, 200)], 0.4),              # level 4 music (loops)
}
COUNT = 22                      # ids 0..21


def wav(notes, volume):
    samples = bytearray()
    for freq, ms in notes:
        n = RATE * ms // 1000
        for i in range(n):
            # square-ish tone with a short fade at both ends to avoid clicks
            fade = min(1.0, i / 40.0, (n - i) / 40.0)
            v = 0 if freq == 0 else math.copysign(1, math.sin(2 * math.pi * freq * i / RATE))
            samples.append(128 + int(100 * volume * fade * v))
    out = io.BytesIO()
    w = wave.open(out, 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(RATE)
    w.writeframes(bytes(samples))
    w.close()
    return out.getvalue()


def build():
    out = bytearray(struct.pack('>B', COUNT))
    for i in range(COUNT):
        clip = wav(*CLIPS[i]) if i in CLIPS else b''
        out += struct.pack('>i', len(clip)) + clip
    return bytes(out)


def main():
    res.write('sound', build())


if __name__ == '__main__':
    main()
