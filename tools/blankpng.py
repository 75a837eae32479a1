"""Writes blank placeholder PNG images: one colour, indexed (PLTE), any size."""
import struct, sys, zlib


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)


def blank_png(width, height, rgb=(128, 128, 128)):
    """An 8-bit indexed PNG of width x height pixels, all of palette entry 0."""
    raw = b"".join(b"\0" + b"\0" * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(rgb))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


if __name__ == "__main__":
    # usage: blankpng.py OUT WIDTH HEIGHT [R G B]
    args = sys.argv[1:]
    rgb = tuple(int(v) for v in args[3:6]) if len(args) >= 6 else (128, 128, 128)
    with open(args[0], "wb") as f:
        f.write(blank_png(int(args[1]), int(args[2]), rgb))
