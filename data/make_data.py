#!/usr/bin/env python3
"""Writes the game's resources i, l, p, g0-g2, s, b0 into src/main/resources.
Formats: see the reading code (loadResources, loadStrings, loadPalettes, loadSpriteGroup,
loadSounds, readChunk). UI texts come from strings.txt; questions are generated."""
import os, struct

D = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(D, '..', 'src', 'main', 'resources')

def be(fmt, *v): return struct.pack('>' + fmt, *v)

def utf(s):  # DataOutputStream.writeUTF (modified UTF-8)
    b = bytearray()
    for c in map(ord, s):
        if 0 < c < 0x80: b.append(c)
        elif c < 0x800: b += bytes([0xC0 | c >> 6, 0x80 | c & 63])
        else: b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63])
    return be('H', len(b)) + bytes(b)

# ---------------------------------------------------------------- /l strings
ui = {}
for line in open(os.path.join(D, 'strings.txt'), encoding='ascii'):
    line = line.rstrip('\r\n')
    if line and not line.startswith('#'):
        n, _, t = line.partition(' ')
        ui[int(n)] = t.encode('ascii').decode('unicode_escape')
assert sorted(ui) == list(range(103))
S = [ui[i] for i in range(103)]
for c in range(6):                      # set s = c*18 + d*6 + v starts at 103 + 25*s
    for d, dn in enumerate(['easy', 'medium', 'hard']):
        for v in range(6):
            for q in range(5):          # question, right answer, wrong answers, '' = none
                tag, n = '(%d.%d)' % (v + 1, q + 1), 4 - max(0, q - 2)
                S.append('%s, %s, set %d, question %d: which answer is right?' % (ui[61 + c], dn, v + 1, q + 1))
                S += ['Right ' + tag] + ['Wrong %s %s' % ('ABC'[i], tag) for i in range(n - 1)] + [''] * (4 - n)
assert len(S) == 2803
L = [utf(s) for s in S]
stroff = [sum(map(len, L[:i])) for i in range(len(L))]

# ---------------------------------------------------------------- /i shortTable (shorts)
K = [0] * 361
# key groups, MIDP key code + 50: up 49, down 48, left 47, right 46, fire 45,
# left soft 44, right soft 43, clear 42, digits '0'..'9' 98..107
K[0:33] = [49, 100,  48, 106,  47, 102,  46, 104,   # 0 up, 2 down, 4 left, 6 right (game/pages)
           45, 44, 103, 45,                         # 8 fire/confirm (game, pages 5/7)
           49, 100,  48, 106,                       # 12 menu up, 14 menu down
           45, 44, 103, 45,                         # 16 menu select / dialog yes / text OK
           43, 42,                                  # 20 unused
           45, 44, 43, 103, 98,                     # 22 skip intro
           46, 104,  47, 102,                       # 27 volume +8, 29 volume -8
           43, 42]                                  # 31 text backspace
K[33:37] = [0, 18, 33, 59]                          # string groups 0-3 (UI)
K[37:145] = [103 + 25 * s for s in range(108)]      # string groups 4-111 = question sets
K[145] = 2803
K[146:150] = [0, 15, 20, 129]                       # sprite groups g0 g1 g2
K[150:158] = [0, 270, 180, 90, 8192, 16384, 8282, 8462]  # transforms: right, down, left, up, mirror
K[158:162] = [1, 8, 0, 1]                           # sound groups: counts, first ids
K[162:171] = [0, 0, 1, 2, 3, 4, 5, 1, 6]            # player/tone slot of sound 0-8
PAGES = [                                           # kind 0 list: 0, title, n, items
    [0, 0, 7, 0, 1, 2, 3, 4, 6, 5],                 # 0 main menu
    [0, 12, 3, 15, 16, 17],                         # 1 new game: modes
    [0, 30, 5, 10, 3, 4, 11, 5],                    # 2 pause
    [1, 16, 1, 41],                                 # 3 about (kind 1 text: 1, title, 1, string)
    [0, 13, 4, 8, 18, 19, 7],                       # 4 options
    [2, 20],                                        # 5 high scores (kind 2: code page)
    [1, 14, 1, 42],                                 # 6 help
    [2, 36]]                                        # 7 player setup
o = 0
for p, rec in enumerate(PAGES):
    K[246 + p] = o; K[171 + o:171 + o + len(rec)] = rec; o += len(rec)
ITEMS = [  # type (1 page, 2/3 action, 4 toggle, 5 volume), param, state (2 hidden), text
    (3, 0, 2, 11),   # 0 continue (state set at run time)
    (1, 1, 0, 12),   # 1 new game -> page 1
    (1, 5, 0, 20),   # 2 high scores -> page 5
    (1, 4, 0, 13),   # 3 options -> page 4
    (1, 6, 0, 14),   # 4 help -> page 6
    (2, 1, 0, 7),    # 5 exit (confirm)
    (1, 3, 0, 16),   # 6 about -> page 3
    (2, 1, 0, 17),   # 7 reset scores (confirm)
    (4, 0, 0, 21),   # 8 sound on/off
    (2, 1, 0, 19),   # 9 enable sound (start-up prompt)
    (2, 0, 0, 8),    # 10 resume
    (3, 1, 0, 27),   # 11 quit game (confirm)
    (2, 0, 0, 5),    # 12 back
    (2, 0, 0, 1),    # 13 dialog yes
    (2, 0, 0, 2),    # 14 dialog no
    (3, 0, 0, 33),   # 15 classic
    (3, 0, 0, 34),   # 16 timed
    (3, 0, 0, 35),   # 17 quick quiz
    (5, 0, 0, 22),   # 18 volume
    (4, 3, 0, 26)]   # 19 hide right answer
ITEMS += [(0, 0, 2, 28)] * (25 - len(ITEMS))
for n, it in enumerate(ITEMS): K[261 + 4 * n:265 + 4 * n] = it

# ---------------------------------------------------------------- /s sounds
def wav(ms):  # silent 8 kHz 16-bit mono PCM
    data = bytes(16 * ms)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16) + b'data' + struct.pack('<I', len(data)) + data)

def tone():  # Smart Messaging ringtone: one 1/16 pause
    bits = '0011101' '001' '0000' '00000001' '000' '00' '0000' '00000001' '001' '0000' '100' '00' '00000000'
    bits += '0' * (-len(bits) % 8)
    return b'\x02\x4a' + bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))

TYPES = [3, 2, 2, 2, 2, 2, 2, 3, 2]                 # 3 audio/x-wav, 2 Nokia tone
SND = [wav(100) if t == 3 else tone() for t in TYPES]
T = [0] * 139
for g in range(1, 112): T[g] = stroff[K[33 + g]]    # [0] = 0: strings start at byte 0
for i, b in enumerate(SND):
    T[112 + i] = sum(map(len, SND[:i])); T[121 + i] = 100 if TYPES[i] == 3 else 250; T[130 + i] = len(b)

# ---------------------------------------------------------------- /p palette, /g sprites
RGB = [0x1CBFFF, 0xAA7D4B, 0x00B95A, 0xFD30A0, 0xFF7418, 0xFFF353, 0xAF5F33, 0xEBFEFF, 0xEFE77B]
PAL = [0xF000, 0xFFFF, 0xF888] + [0xF000 | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF) for c in RGB] \
    + [0x8000, 0xF253, 0xF236, 0xFFE0, 0xFCCC]      # 1 black 2 white 3 grey 4-12 RGB 13 shadow 14 board 15 navy 16 yellow 17 light
BLK, WHI, GRY, SHD, BRD, NAV, YEL, LGT = 1, 2, 3, 13, 14, 15, 16, 17
SP = []
def add(w, h, col, border=0): SP.append((w, h, col, border))
add(160, 40, NAV)                                    # 0 logo
add(160, 160, SHD)                                   # 1 backdrop
add(6, 12, WHI)                                      # 2 arrow (points right)
for i in range(9): add(18, 12, 4 + i)                # 3-11 token icons
for s in (3, 5, 7): add(s, s, YEL)                   # 12-14 sparkles
for i in range(5): add(120, 40, 4 + i)               # 15-19 intro frames
add(14, 10, WHI); add(20, 6, SHD)                    # 20 menu icon, 21 die shadow
for col in (WHI, LGT):
    for i in range(6): add(20, 20, col)              # 22-33 die faces, two roll frames
for i in range(6): add(12, 12, WHI)                  # 34-39 HUD die
add(23, 22, NAV); add(9, 9, YEL); add(20, 70, LGT)   # 40 HUD bar, 41 target marker, 42 card picture
for c in (4, 7, 8, 9): add(4, 4, c)                  # 43-46 confetti
for i in range(6): add(197, 26, GRY)                 # 47-52 banner lower layer
for i in range(6): add(179, 23, 4 + i)               # 53-58 banner upper layer
add(12, 8, YEL); add(12, 8, WHI)                     # 59 best target, 60 other target
add(206, 264, BRD); add(206, 264, BRD)               # 61/62 board halves
for c in list(range(4, 10)) + [GRY, WHI]: add(16, 16, c)  # 63-70 cell icons
for w, h in ((8, 14), (11, 18), (17, 26)):
    for i in range(9): add(w, h, 4 + i)              # 71-97 token left halves, rows 0-2
for w, h in ((4, 6), (6, 8), (10, 12)):
    for i in range(6): add(w, h, 4 + i, BLK)         # 98-115 wedge overlays, rows 0-2
for i in range(6): add(8, 8, 4 + i)                  # 116-121 HUD wedges
for i in range(6): add(16, 16, 4 + i, WHI)           # 122-127 wedge available
add(16, 6, SHD)                                      # 128 token shadow
assert len(SP) == 129

def sprite(w, h, col, border):
    px = bytes(border if border and (x in (0, w - 1) or y in (0, h - 1)) else col
               for y in range(h) for x in range(w))
    return be('hhB', w, h, 0) + px + b'\0'

# ---------------------------------------------------------------- /b0
KEYS = [' 0', ".,?!'-&:;()/@+1", 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
koff = [sum(map(len, KEYS[:d])) for d in range(11)]
cells = [v for s in range(6) for v in [6] + [(s + k) % 6 for k in range(1, 6)]
         + [s, (s + 1) % 6, (s + 2) % 6, 10 + (s + 3) % 6, (s + 4) % 6, (s + 5) % 6]]
levels = [v for s in range(108) for v in (4 + s, 103 + 25 * s)]
wedge = [1, 1, 6, 1, 11, 1, 1, 7, 6, 7, 11, 7,  1, 1, 8, 1, 15, 1, 1, 9, 8, 9, 15, 9,
         1, 1, 12, 1, 23, 1, 1, 13, 12, 13, 23, 13]
B0 = ''.join(KEYS).encode('ascii') + bytes(koff) + be('72i', *cells) + be('216i', *levels) \
    + be('9i', *RGB) + be('36b', *wedge)
assert len(B0) == 1286

# ---------------------------------------------------------------- write
FILES = {
    'i': bytes(TYPES) + be('361h', *K) + be('139i', *T),
    'l': b''.join(L),
    'p': bytes([1, len(PAL) + 1]) + be('%dH' % len(PAL), *PAL),
    's': b''.join(SND),
    'b0': B0}
for g in range(3):
    FILES['g%d' % g] = b''.join(sprite(*SP[i]) for i in range(K[146 + g], K[147 + g]))
os.makedirs(OUT, exist_ok=True)
for name, data in FILES.items():
    with open(os.path.join(OUT, name), 'wb') as f: f.write(data)
    print(name, len(data))
