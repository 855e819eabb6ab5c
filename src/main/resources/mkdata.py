#!/usr/bin/env python3
# Makes the LoaderScreen program's data in this folder: bin.all (the sections in initGame's order),
# Levels.bin with the map and object files it names, blank PNGs and one silent MIDI file.
# Layouts: the loaders in GameCanvas3.java; texts and fonts: TextRenderer.java. Run: python3 mkdata.py
import struct, zlib

def s(*v): return b''.join(struct.pack('>h', x) for x in v)
def i(*v): return b''.join(struct.pack('>i', x) for x in v)
def b(*v): return bytes(x & 0xff for x in v)
def utf(t): t = t.encode(); return s(len(t)) + t
def ints(v): return s(len(v)) + i(*v)
def strs(v): return s(len(v)) + b''.join(utf(t) for t in v)

def png(w, h):  # blank: indexed colour, one transparent black entry
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = b''.join(b'\0' + bytes((w + 7) // 8) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', b'\0\0\0') + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

# text slots (getTextSlot ids); the others stay empty
T = {1: 'The story begins.', 21: 'Loading', 22: 'OK', 23: 'Next', 25: 'Yes', 26: 'No',
     27: 'Back', 28: 'Pause', 32: 'Select', 34: 'Skip', 35: 'Replay', 36: 'Change', 37: 'Continue',
     38: 'Exit', 39: 'Resume', 40: 'Options', 41: 'Quit to menu', 42: 'Back', 52: 'Help', 53: 'About',
     54: 'Continue', 55: 'New game', 56: 'More games', 57: 'Progress', 58: 'Play', 59: 'Paused', 60: 'Return to hub',
     61: 'Walk with the arrows, act with fire.\nPortals lead to the chapters.', 62: 'Version %1',
     65: 'Quit the game?', 66: 'Exit the game?', 67: 'Overwrite the saved game?', 68: 'Quit to the main menu?',
     69: 'Open the games site?', 72: 'Enable sound?', 73: 'Return to the hub?', 74: 'Retry', 75: 'Quit',
     76: 'Mission failed', 77: 'Quit the mission?', 78: 'Fire enters %1.', 84: 'Chapter', 85: 'Score',
     95: 'Hub', 96: 'Chapter 1', 97: 'Chapter 2', 98: 'Chapter 3', 99: 'Chapter 4', 101: '%1 is open',
     103: 'Results', 105: 'Time', 106: 'Items', 107: 'Enemies', 108: 'Combos', 110: 'Score', 111: 'Par',
     112: 'Time bonus', 113: 'Hit bonus', 114: 'Rating: ', 115: 'Great', 116: 'Good', 117: 'Poor',
     118: 'Hit ', 119: ' targets: ', 120: 'Collect ', 121: ' items: ', 122: ' enemies beaten: ', 123: 'You: ',
     124: 'done', 125: 'open', 126: 'Fire starts the swing.', 127: 'Fire again to launch.', 214: 'Final results',
     215: 'Intro one.', 216: 'Intro two.', 217: 'Intro three.', 218: 'Sound effects', 219: 'Music', 220: 'Off', 222: 'The demo is over',
     224: 'Play demo', 225: 'Exit', 226: 'Buy', 230: 'Demo'}
texts = b(2, 3) + b''.join(strs(['English', 'ENGLISH']) + strs([c(T.get(n, '')) for n in range(231)]) + strs([])
                          for c in (str, str.upper))  # two languages: the second is the first in capitals

GLYPHS = ''.join(chr(c) for c in range(32, 127))
font = b(6, 10) + utf(GLYPHS)

# missions: (id, setting); each level id L has map L and objects L+27 in Levels.bin
MISSIONS = [(12, 0), (24, 1), (9, 2), (14, 3), (17, 4)]
SOUND = ('/s.mid', 'audio/midi')
MUSIC = (0, 1, 7, 13, 15, 16, 17, 18)

out = s(1) + i(3) + b(0, 0, 0)                                       # palettes: palette 0 = the PNGs' own
out += s(1) + utf('/font') + s(1) + i(len(font)) + font + s(1) + i(0, -1)  # fonts
out += s(2) + s(1094, -1, 0) * 2 + s(1) + i(len(texts)) + texts       # language rows, text data
out += s(1096) + s(-4, -4, 8, 8, 0) * 1096 + strs(['/blank.png'] * 3 + [''] * 23 + ['/blank.png'])  # subframes, image slots
out += s(13) + (s(1000) + s(0)) * 13                                  # animations
out += s(32) + b''.join(utf(SOUND[0]) + utf(SOUND[1]) + i(0 if n in MUSIC else 1) + b(0, n in MUSIC) for n in range(32))
ROW = lambda kind, hp=100, hit=10: i(kind, 0, 8 << 16, 8 << 16) + s(hp, hit) + i(0 if kind == 2 else 60 << 16, 4)
KINDS = {0: 1, 4: 5, 5: 2, 7: 3, 8: 8, 53: 3, 60: 7}  # rows the code names: 0 player, 4 shells, 7 bonus marker, 8 throwables, 53 bonus
# soldiers; 5 a target enemy (enemies stand still: speed 0)
types = [ROW(KINDS.get(n, 0), 10 if n == 5 else 100, 20 if n == 53 else 10) for n in range(70)]  # other kinds are inert; a
# shot kills row 5, and so does the half hit (10) of a bonus soldier going off within 35 px of it
out += s(len(types)) + b''.join(types)                                # object types
out += s(10) + i(0, 4) * 10                                           # effects 0..9 (the ids the code adds)
out += s(len(MISSIONS)) + b''.join(i(m, -1) + s(-1) + i(-1) + s(g, 1, 1) + b(0) + ints([2]) + ints([]) + s(0) + ints([])
                                   for m, g in MISSIONS)             # missions
out += s(42) + b(0) + b(1) + s(-1, -1, 126) + b(1) + s(-1, -1, 127) + b(0) * 39  # clips 0..41 (readLevelData): 1, 2 the launch hints
out += s(1) + s(1) + i(1) + s(-1) + i(2) + b(0)                       # story 0: one step
out += s(0) + s(0)                                                    # bonuses, keyframes
open('bin.all', 'wb').write(out)

names = [''] * 53
for m, g in MISSIONS:
    names[m], names[m + 27] = '/l%d.bin' % (m if g in (0, 3) else 0), '/o%d.bin' % m
open('Levels.bin', 'wb').write(strs(names))

def level(m, codes, puzzle, h=20):  # 15 x h tiles and cells of 16 px; codes: {(col, row): layer-0 code}
    cells = bytearray(15 * h)
    for (c, r), v in codes.items(): cells[r * 15 + c] = v
    layers = [s(0, 0, 15, h) + bytes(cells)] + ([s(*puzzle[:4]) + bytes(puzzle[4])] if puzzle else [])
    open('l%d.bin' % m, 'wb').write(s(0, 0, 0, 16, 16, 15, h) + s(1, 0) + bytes(15 * h) + i(65536, 65536)
                                    + b(len(layers)) + b''.join(layers))

def objects(m, actors, routes=()):  # actors: (type row, x, y, variant, route)
    open('o%d.bin' % m, 'wb').write(b(len(actors)) + b''.join(b(t) + s(x, y, v) + b(p) for t, x, y, v, p in actors)
                                    + s(len(routes)) + b''.join(b(len(r)) + b''.join(s(x, y) + b(k) for x, y, k in r) for r in routes))

# hub: portals to chapters 3, 2, 1, 4 (codes 100..103); a 4 x 4 cell jumping puzzle (code 9) over layer 1,
# whose ground cells (9) take hops of two cells along the routes of the row-3 actors (variants 1..4 =
# right, left, down, up)
PUZZLE = {(c, r): 9 for c in range(6, 10) for r in range(14, 18)}
level(12, {(3, 6): 100, (5, 6): 101, (7, 6): 102, (9, 6): 103, **PUZZLE}, (96, 224, 4, 4, bytes([9] * 16)))
objects(12, [(0, 120, 160, 0, -1)] + [(3, 16, 16, v, v - 1) for v in range(1, 5)],
        [[(0, 0, 0), (x, y, 0)] for x, y in ((32, 0), (-32, 0), (0, 32), (0, -32))])
level(0, {(7, 3): 44, (7, 2): 43}, None)  # the chapter levels' map: codes 43, 44 end levels 24 and 17

# chapter levels: as many actors as their scripts name (filler: row 2, inert), at unnamed indexes those the
# modes look for
def chapter(m, count, special, routes=()):
    objects(m, [special.get(n, (2, 16, 16, 0, -1)) for n in range(count)], routes)

P = (0, 120, 200, 0, -1)
chapter(24, 40, {0: P, 1: (1, 112, 184, 0, -1), 20: (4, 112, 184, 0, -1), 22: (4, 112, 184, 0, -1),
                 **{n: (5, 112, 152, 0, -1) for n in [2, 3, 21] + list(range(5, 20))}})  # shooting: shooter, shells and
# the 18 targets of its script's chain, under the crosshair
chapter(9, 39, {0: P, 5: (6, 200, 60, 0, 0), 6: (7, 200, 100, 0, -1), **{n: (53, 16, 16, 0, -1) for n in (7, 8, 13)},
                **{n: (5, 120, 164, 0, -1) for n in [1, 2, 3, 4, 9, 10, 11, 12, 14, 15, 16, 17, 21, 22] + list(range(27, 39))}},
        [[(200, 60, 0), (200, 120, 0)]])  # bonus: spawner on its route, marker, three soldiers that it sends from its
# route's end, and the 26 targets of the script's chain under the cursor's start
level(14, {**{(c, 5): 73 for c in range(15)}, (9, 49): 74, (7, 49): 75, (5, 49): 76, (3, 49): 77}, None, 50)  # launch: code
chapter(14, 61, {0: P, 1: (60, 120, 160, 0, -1), 54: (2, 151, 742, 0, 0)}, [[(151, 742, 0), (151, 790, 0)]])  # 73 above the
# start, 74 at the end of the route the script sends the player along (from y 742), then 75, 76 and 77 (the level's end) to its
# left; actor 1 (a rider) is launched
chapter(17, 24, {0: P, 1: (12, 30, 100, 0, 0), 2: (35, 200, 60, 1, -1), 3: (8, 100, 160, 0, -1),
                 9: (3, 100, 160, 1, 1), **{n: (5, 130 + 14 * k, 100, 0, -1) for k, n in enumerate((5, 6, 7, 8, 11, 13, 12))}},
        [[(30, 100, 0), (50, 100, 0)], [(100, 160, 0), (100, 100, 0)]])  # battle: the aimer (1) aims east from its
# route's end; the throwable (3) walks the queue unit's (9) route into the aim; the chain 5..12 stands on the line

open('font.png', 'wb').write(png(6 * len(GLYPHS), 10))
open('blank.png', 'wb').write(png(8, 8))
open('s.mid', 'wb').write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0')
