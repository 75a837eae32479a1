#!/usr/bin/env python3
"""Builds the game's resource packs and loose files from tools/packs.txt (format: see its header).

usage: python3 tools/makepacks.py [packs.txt] [outdir]   (defaults: tools/packs.txt, src/main/resources)
Standard library only. The byte layouts follow the readers in src/main/java (SpriteManager, AnimationSet,
TextResource, TileGrid, ObjectGroup, TileMap, Stage, SectionSet, ImageSprite/ImageResource).
"""
import os, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True  # keep tools/ free of __pycache__
from blankpng import blank_png  # noqa: E402

TYPES = {"objects": 0, "anim": 1, "image": 2, "tilemap": 3, "stage": 5, "sections": 6, "text": 7, "table": 8}
TEMPLATE_SIZES = {0: 2, 1: 3, 2: 5, 3: 7}  # Stage cell templates: StatPair, StateBlock, FrameData, StatBlock


class PackError(Exception):
    pass


def s16(v):
    if not -32768 <= v <= 32767:
        raise PackError("value %d does not fit a short" % v)
    return struct.pack(">h", v)


def u8(v):
    if not 0 <= v <= 255:
        raise PackError("count %d does not fit a byte" % v)
    return bytes([v])


def utf(s):
    """DataOutputStream.writeUTF: u16 length + modified UTF-8 (UTF-16 units, U+0000 as C0 80)."""
    out = bytearray()
    for (c,) in struct.iter_unpack(">H", s.encode("utf-16-be", "surrogatepass")):
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            out += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    if len(out) > 65535:
        raise PackError("string too long for writeUTF")
    return struct.pack(">H", len(out)) + bytes(out)


def compact(v):
    """DataUtils.readCompactShort: 0..127 in one byte, 128..16383 and -16384..-1 in two."""
    if 0 <= v <= 0x7F:
        return bytes([v])
    if 0 <= v <= 0x3FFF:
        return bytes([0x80 | v >> 8, v & 0xFF])
    if -0x4000 <= v < 0:
        return bytes([(v >> 8) & 0xFF, v & 0xFF])
    raise PackError("value %d does not fit a compact short" % v)


def offset(v, bits):
    """A sprite offset with transform bits in 13-14; negatives keep bit 15 (AnimationTrack.decodeOffset)."""
    if not -8192 <= v <= 8191:
        raise PackError("offset %d out of range" % v)
    return s16(((v & 0x9FFF) | bits << 13) - (0x10000 if v < 0 else 0))


def ints(tokens):
    return [int(t, 0) for t in tokens]


def midi():
    """Format-0 SMF, one track holding only End of Track after 384 ticks (one 4/4 bar at 96 ppq)."""
    track = b"\x83\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


class Entry:
    def __init__(self, rid, kind, name, args, line):
        self.id, self.kind, self.name, self.args, self.line, self.body = rid, kind, name, args, line, []


class Pack:
    def __init__(self, args, line):
        if len(args) < 4:
            raise PackError("line %d: pack NAME DESCRIPTOR GROUPPREFIX COUNT [maxgroup BYTES]" % line)
        self.name, self.desc, self.prefix = args[0], args[1], args[2]
        self.count = None if args[3] == "auto" else int(args[3])
        self.maxgroup = int(args[5]) if len(args) > 5 and args[4] == "maxgroup" else 0
        self.entries, self.fills, self.defaults, self.copies = {}, [], {}, []

    # -- name lookup ---------------------------------------------------------------------------
    def ref(self, token, kinds):
        if token.lstrip("-").isdigit():
            return int(token)
        for e in self.entries.values():
            if e.name == token and e.kind in kinds:
                return e.id
        raise PackError("pack %s: unknown %s '%s'" % (self.name, "/".join(kinds), token))

    # -- encoders (payload without the type byte) -------------------------------------------------
    def enc_text(self, e):
        strings = []
        for ln in e.body:
            strings.append("" if ln == '""' else ln)
        if len(strings) > 127:  # the count is a signed byte
            raise PackError("@%d: more than 127 strings" % e.id)
        return bytes([len(strings)]) + b"".join(utf(s) for s in strings)

    def enc_table(self, e):
        rows = [ints(ln.split()) for ln in e.body]
        cols = len(rows[0]) if rows else 0
        if any(len(r) != cols for r in rows):
            raise PackError("@%d: table rows differ in length" % e.id)
        return u8(len(rows)) + u8(cols) + b"".join(s16(v) for r in rows for v in r)

    def enc_anim(self, e, lines=None):
        motions = {}
        for ln in (e.body if lines is None else lines):
            head, _, rest = ln.partition(":")
            frames = []
            for f in rest.split("|"):
                f = f.strip()
                rep = 1
                if "*" in f.split(",")[0]:
                    n, _, f = f.partition("*")
                    rep, f = int(n), f.strip()
                parts = [] if f in ("-", "") else [p.split() for p in f.split(",")]
                for p in parts:
                    if len(p) not in (3, 4):
                        raise PackError("@%d: sprite placement '%s' needs: sprite x y [transform]" % (e.id, " ".join(p)))
                frames += [parts] * rep
            motions[int(head)] = frames
        count = max(motions) + 1 if motions else 0
        out = bytearray(u8(count))
        for m in range(count):
            frames = motions.get(m, [])
            out += u8(len(frames))
            for parts in frames:
                out += s16(len(parts))
                for p in parts:
                    sid = self.ref(p[0], ("image",))
                    if sid <= e.id:
                        raise PackError("@%d: image %s (id %d) must come after the animation" % (e.id, p[0], sid))
                    t = int(p[3]) if len(p) == 4 else 0
                    if not 0 <= t <= 7:
                        raise PackError("@%d: transform %d is not 0-7" % (e.id, t))
                    out += s16(sid) + offset(int(p[1]), t >> 2 & 1) + offset(int(p[2]), t & 3)
        return bytes(out)

    def enc_tilemap(self, e):
        colors = [ints(ln.split()[1:]) for ln in e.body if ln.split()[0] == "colors"]
        cols = len(colors[0]) if colors else 0
        if any(len(r) != cols for r in colors) or len(colors) > 127 or cols > 127:
            raise PackError("@%d: colour rows must be equal and < 128" % e.id)
        head = bytes([len(colors), cols]) + b"".join(struct.pack(">i", v) for r in colors for v in r)
        return head + self.enc_anim(e, [ln for ln in e.body if ln.split()[0] != "colors"])

    def enc_objects(self, e):
        out = bytearray(s16(len(e.body)))
        for ln in e.body:
            radix, _, vals = ln.partition(":")
            radix, vals = ints(radix.split()), vals.split()
            need = 1
            for r in radix:
                need *= r
            if len(vals) != need:
                raise PackError("@%d: member '%s' needs %d values" % (e.id, ln, need))
            out += u8(len(radix)) + b"".join(s16(r) for r in radix) + s16(len(vals))
            for v in vals:
                a, _, m = v.partition(".")
                a, m = self.ref(a, ("anim", "tilemap")), int(m or 0)
                if a < 0 or m < 0:  # HashIndex ORs a sign-extended motion over the id
                    raise PackError("@%d: value '%s' must not be negative" % (e.id, v))
                out += compact(a) + compact(m)
        return bytes(out)

    def cell(self, tok, keys, e):
        if tok == ".":
            return b"\x7f"
        tok = keys.get(tok, tok)
        t, _, vals = tok.partition(":")
        t, vals = int(t), ints([v for v in vals.split(",") if v])
        if t not in TEMPLATE_SIZES or len(vals) > TEMPLATE_SIZES[t]:
            raise PackError("@%d: bad cell '%s'" % (e.id, tok))
        vals += [0] * (TEMPLATE_SIZES[t] - len(vals))
        return bytes([t]) + b"".join(s16(v) for v in vals)

    def enc_stage(self, e):
        group, rows, cols, data, keys, layers, req = -1, 0, 0, [], {}, [], []
        for ln in e.body:
            w = ln.split()
            if w[0] == "group":
                group = self.ref(w[1], ("sections",))
            elif w[0] == "size":
                rows, cols = int(w[1]), int(w[2])
            elif w[0] == "data":
                data = ints(w[1:])
            elif w[0] == "key":
                keys[w[1]] = w[2]
            elif w[0] == "layer":
                layers.append([])
            elif w[0] == "request":
                req += [self.ref(t, TYPES) for t in w[1:]]
            else:
                if not layers or len(w) != cols:
                    raise PackError("@%d: cell row '%s' outside a layer or not %d cells" % (e.id, ln, cols))
                layers[-1].append(w)
        out = bytearray(s16(group) + u8(rows) + u8(cols) + u8(len(data)) + bytes(d & 0xFF for d in data) + u8(len(layers)))
        for lay in layers:
            if len(lay) != rows:
                raise PackError("@%d: a layer needs %d rows" % (e.id, rows))
            for r in lay:
                for tok in r:
                    out += self.cell(tok, keys, e)
        return bytes(out + u8(len(req)) + b"".join(s16(r) for r in req))

    def enc_sections(self, e):
        heads, tails = self.defaults.get("heads", []), self.defaults.get("tails", [])
        sections, req = [], []
        for ln in e.body:
            w = ln.split()
            if w[0] in ("heads", "tails"):
                if w[0] == "heads":
                    heads = ints(w[1:])
                else:
                    tails = ints(w[1:])
            elif w[0] == "section":
                sections.append([len(w) < 2 or w[1] != "off", [], []])
            elif w[0] in ("if", "do"):
                if not sections:
                    raise PackError("@%d: '%s' before any section" % (e.id, ln))
                cmd, args = int(w[1]), ints(w[2:])
                table = heads if w[0] == "if" else tails
                if cmd >= len(table) or len(args) != table[cmd]:
                    raise PackError("@%d: '%s' needs %s arguments" % (e.id, ln, table[cmd] if cmd < len(table) else "?"))
                sections[-1][1 if w[0] == "if" else 2].append(u8(cmd) + b"".join(s16(a) for a in args))
            elif w[0] == "request":
                req += [self.ref(t, TYPES) for t in w[1:]]
            else:
                raise PackError("@%d: unknown line '%s'" % (e.id, ln))
        out = bytearray(u8(len(heads)) + bytes(heads) + u8(len(tails)) + bytes(tails) + u8(len(sections)))
        for on, ifs, dos in sections:
            out += u8(1 if on else 0) + u8(len(ifs)) + b"".join(ifs) + u8(len(dos)) + b"".join(dos)
        return bytes(out + u8(len(req)) + b"".join(s16(r) for r in req))

    def enc_image(self, e):
        w, h = ints(e.args[0].lower().split("x"))
        rgb = tuple(ints(e.args[1].split(","))) if len(e.args) > 1 and "," in e.args[1] else (128, 128, 128)
        return blank_png(w, h, rgb)

    EMPTY = {"text": b"\x07\x00", "anim": b"\x01\x00", "table": b"\x08\x00\x00", "tilemap": b"\x03\x00\x00\x00",
             "sections": b"\x06\x00\x00\x00\x00", "stage": b"\x05\xff\xff\x00\x00\x00\x00\x00",
             "objects": b"\x00\x00\x00"}

    def resource(self, rid):
        e = self.entries.get(rid)
        if e is None:
            kind = "text"
            for k, lo, hi in self.fills:
                if lo <= rid <= hi:
                    kind = k
            return self.EMPTY[kind]
        if e.kind == "image":
            return bytes([4 if "recolor" in e.args else 2]) + self.enc_image(e)
        return bytes([TYPES[e.kind]]) + getattr(self, "enc_" + e.kind)(e)

    def mirrored(self, ln):
        """An anim/tilemap body line with every placement mirrored about the draw point's x:
        x becomes -x - width (the image's), and the transform toggles MIRROR (2)."""
        head, sep, rest = ln.partition(":")
        if not sep or head.strip() == "colors" or not head.strip().isdigit():
            return ln
        frames = []
        for f in rest.split("|"):
            f, rep = f.strip(), ""
            if "*" in f.split(",")[0]:
                n, _, f = f.partition("*")
                rep, f = n.strip() + "* ", f.strip()
            if f in ("-", ""):
                frames.append(rep + "-")
                continue
            parts = []
            for p in f.split(","):
                w = p.split()
                t = int(w[3]) if len(w) == 4 else 0
                if t > 3:
                    raise PackError("copy mirror: transform %d (rotation) is not supported" % t)
                img = self.entries[self.ref(w[0], ("image",))]
                width = int(img.args[0].lower().split("x")[0])
                parts.append("%s %d %s %d" % (w[0], -int(w[1]) - width, w[2], t ^ 2))
            frames.append(rep + ", ".join(parts))
        return head + ": " + " | ".join(frames)

    def apply_copies(self):
        for lo, hi, dest, mirror, line in self.copies:
            for rid in range(lo, hi + 1):
                src = self.entries.get(rid)
                if src is None:
                    continue
                nid = dest + rid - lo
                if nid in self.entries:
                    raise PackError("line %d: copy target id %d is already described" % (line, nid))
                e = Entry(nid, src.kind, None, src.args, line)
                e.body = [self.mirrored(ln) for ln in src.body] if mirror else list(src.body)
                self.entries[nid] = e

    def build(self):
        self.apply_copies()
        if self.count is None:
            self.count = max(self.entries, default=-1) + 1
        if max(self.entries, default=-1) >= self.count:
            raise PackError("pack %s: id %d >= count %d" % (self.name, max(self.entries), self.count))
        blobs = [self.resource(i) for i in range(self.count)]
        groups, offsets, pos = [bytearray()], [], 0
        for b in blobs:
            if self.maxgroup and groups[-1] and len(groups[-1]) + len(b) > self.maxgroup:
                groups.append(bytearray())
            offsets.append(pos)
            groups[-1] += b
            pos += len(b)
        desc = struct.pack(">ii", 0, len(groups)) + b"".join(struct.pack(">i", len(g)) for g in groups)
        desc += struct.pack(">i", self.count) + b"".join(struct.pack(">i", o) for o in offsets)
        return desc, [bytes(g) for g in groups]


def parse(path):
    packs, files, cur, entry = [], [], None, None
    with open(path, encoding="utf-8") as f:
        lines = f.read().split("\n")
    i = 0
    while i < len(lines):
        indented, raw, no = lines[i][:1] in (" ", "\t"), lines[i].strip(), i + 1
        i += 1
        while raw.endswith("\\") and i < len(lines):
            raw, i = raw[:-1] + lines[i].strip(), i + 1
        if not raw or raw.startswith(";"):
            continue
        w = raw.split()
        if indented:
            if entry is None:
                raise PackError("line %d: indented line outside a resource" % no)
            entry.body.append(raw)
        elif w[0] == "pack":
            cur, entry = Pack(w[1:], no), None
            packs.append(cur)
        elif w[0] == "file":
            files.append((w[1], w[2], w[3:]))
            entry = None
        elif cur is None:
            raise PackError("line %d: '%s' before the first pack" % (no, raw))
        elif w[0] == "fill":
            lo, _, hi = (w[2] if len(w) > 2 else "0-99999").partition("-")
            if w[1] not in Pack.EMPTY:
                raise PackError("line %d: fill type must be one of %s" % (no, ", ".join(Pack.EMPTY)))
            cur.fills.append((w[1], int(lo), int(hi or lo)))
            entry = None
        elif w[0] == "copy":
            lo, _, hi = w[1].partition("-")
            cur.copies.append((int(lo), int(hi or lo), int(w[2]), len(w) > 3 and w[3] == "mirror", no))
            entry = None
        elif w[0] == "default":
            cur.defaults[w[1]] = ints(w[2:])
            entry = None
        elif raw.startswith("@"):
            if len(w) < 2 or w[1] not in TYPES:
                raise PackError("line %d: '@ID TYPE [NAME] [args]' with TYPE one of %s" % (no, ", ".join(TYPES)))
            rid = (max(cur.entries) + 1 if cur.entries else 0) if w[0] == "@+" else int(w[0][1:])
            if rid in cur.entries:
                raise PackError("line %d: id %d described twice" % (no, rid))
            entry = Entry(rid, w[1], w[2] if len(w) > 2 else None, w[3:], no)
            cur.entries[rid] = entry
        else:
            raise PackError("line %d: unknown directive '%s'" % (no, w[0]))
    return packs, files


def main():
    src = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "packs.txt")
    out = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "..", "src", "main", "resources")
    packs, files = parse(src)
    os.makedirs(out, exist_ok=True)

    def write(name, data):
        with open(os.path.join(out, name), "wb") as f:
            f.write(data)

    for p in packs:
        desc, groups = p.build()
        write(p.desc + ".bin", desc)
        for n, g in enumerate(groups):
            write("%s%d.bin" % (p.prefix, n), g)
        print("%-6s %s + %d group(s), %d resources, %d bytes" % (p.name, p.desc, len(groups), p.count, sum(map(len, groups))))
    for name, kind, args in files:
        if kind == "image":
            fake = Entry(-1, "image", name, args, 0)
            write(name, Pack.enc_image(None, fake))
        elif kind == "midi":
            write(name, midi())
        else:
            raise PackError("file %s: kind must be image or midi" % name)
        print("file   " + name)


if __name__ == "__main__":
    try:
        main()
    except PackError as ex:
        sys.exit("makepacks: %s" % ex)
