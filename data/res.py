"""The container that GameCanvas.openResource reads: a big-endian int length, then an
LZMA ("lzma-alone") stream whose header bytes 5..12 hold the real uncompressed size."""
import lzma
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(payload):
    stream = bytearray(lzma.compress(bytes(payload), format=lzma.FORMAT_ALONE))
    stream[5:13] = struct.pack('<q', len(payload))
    return struct.pack('>i', len(stream)) + bytes(stream)


def write(name, payload):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(pack(payload))
