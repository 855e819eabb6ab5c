#!/usr/bin/env python3
# Writes the placeholder data of the GameApp program into this folder (/spore/ on the class path):
# palettes 0.bin, maps 1-18.bin, unit stats 19.bin, unit counts 20.bin, frame tables, language
# files and blank PNGs. Run it here: python3 make-data.py
import struct, zlib

def put(name, data):
    with open(name, 'wb') as f:
        f.write(data)

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

# Blank indexed PNG, 1 bit deep, one palette entry (PLTE length 3, so the tint code can rewrite it).
def png(w, h, rgb):
    raw = (b'\0' + bytes((w + 7) // 8)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def grey(i):
    return (64 + i * 53 % 128, 64 + i * 97 % 128, 64 + i * 151 % 128)

# Palettes: 33 records of count + RGB. 5-14 are the creature colour variants (32 colours each,
# [30] and [31] drawn as shade and highlight); every other record has one colour.
pal = b''
for n in range(33):
    if 5 <= n <= 14:
        c = grey(n * 7)
        cols = [c] * 30 + [tuple(v // 2 for v in c), tuple(min(255, v + 80) for v in c)]
    else:
        cols = [(255, 255, 255) if n < 5 else grey(n)]
    pal += bytes([len(cols)]) + b''.join(bytes(c) for c in cols)
put('0.bin', pal)

# Maps: w, h, background -1, not tiled, back colour, overlay -1, flag, 0 objects, 0 decor.
for m in range(1, 19):
    put('%d.bin' % m, struct.pack('>hhh?ih?hh', 960, 960, -1, False, (m * 0x0b0713) & 0x3f3f3f, -1, False, 0, 0))

# Unit stats, kinds 0-50: speed (x256), turn step, damage, size, mass factor. The player (0)
# starts at 30 and dies at plankton size (1: 9); the kinds in threes (7-9, 10-12, ...) are 15, 30, 45,
# so the first is food and the others hurt the player until it grows; the ambushers 2-4 (behaviour
# 11 charges only at a smaller player) are 35, 45, 55; the other kinds are 20 (30 for the survival
# enemies 38-41), items 24-26 and sparks (19) are small and the boss (20) is big.
sizes = {0: 30, 1: 9, 2: 35, 3: 45, 4: 55, 19: 8, 20: 60, 24: 10, 25: 10, 26: 10, 36: 23, 37: 23, 50: 1}
for t in [7, 10, 13, 16, 21, 29, 32]:
    sizes.update({t: 15, t + 1: 30, t + 2: 45})
stats = b''
for k in range(51):
    size = sizes.get(k, 8 if k >= 42 else 30 if k >= 38 else 20)
    stats += struct.pack('>iBBHH', 768 if k == 0 else 256 if k == 1 else 512, 8, 5, size, 2)
put('19.bin', stats)

# Unit counts: 38 kinds x (18 levels + menu backdrop), each count spawns about twice as many.
# Plankton everywhere; the demo level 2 holds one kind of each behaviour (1 pursue, 11 ambush,
# 3 puffs, 5 pulse, 2 guard, 6 strafe, 7 formation, 4 flank, 9 hold, 10 boss, 8 missile, 12 item,
# 13 snake, 15 shield, 16 boost, 17 intercept); the other levels bring in the kinds that their hints
# point at. The menu backdrop (column 18) clears the shared images after each kind, so it holds
# only kinds that keep their own sprites.
new = {1: [2], 2: [2, 5, 6, 7, 10, 13, 16, 19, 20, 21, 24, 27, 29, 32, 35], 5: [29], 9: [32],
       10: [21], 11: [21], 12: [10], 14: [27], 17: [20], 18: [2, 7, 10, 16, 21]}
counts = [[10 if k == 1 else int(k in new.get(lvl, [])) for lvl in range(19)] for k in range(38)]
put('20.bin', b''.join(bytes(row) for row in counts))

# Frame tables and their sheet images: table id -> image id, cell w, h, cells per row, rows.
# Every frame is the whole w x h image at offset 0.
sheets = {86: (11, 6, 10, 216, 1), 87: (19, 6, 10, 216, 1), 88: (73, 8, 12, 100, 1),
          76: (115, 8, 8, 36, 4), 89: (170, 120, 20, 16, 4), 85: (107, 16, 16, 16, 4),
          93: (2, 8, 8, 16, 4)}
for tab, img, size in [(21, 125, 24), (22, 126, 24), (23, 127, 24), (24, 117, 24), (25, 118, 24),
                       (26, 119, 24), (27, 120, 24), (28, 121, 24), (29, 122, 24), (30, 124, 24),
                       (31, 128, 24), (32, 129, 24), (33, 130, 24), (34, 147, 24), (35, 148, 24),
                       (36, 149, 24), (37, 123, 20), (38, 150, 24), (55, 153, 24), (56, 157, 32),
                       (57, 158, 12), (65, 166, 16), (66, 168, 12), (68, 167, 24), (69, 169, 8),
                       (70, 112, 16), (71, 151, 24), (72, 152, 24), (73, 154, 16), (74, 155, 16),
                       (75, 156, 16), (78, 113, 16), (79, 116, 12), (80, 114, 12), (81, 108, 24),
                       (82, 109, 24), (83, 110, 24), (84, 111, 20), (90, 99, 16), (91, 41, 20),
                       (94, 66, 24)] + [(58 + i, 159 + i, 12) for i in range(7)] + [
                       (t, i, 16) for t, i in [(39, 134), (40, 131), (41, 133), (42, 136), (43, 137),
                       (44, 135), (45, 132), (46, 138), (47, 140), (48, 139), (49, 143), (50, 144),
                       (51, 141), (52, 142), (53, 145), (54, 146)]]:
    sheets[tab] = (img, size, size, 16, 4)
images = {}
for tab, (img, w, h, cells, rows) in sheets.items():
    put('%d.bin' % tab, bytes([w, h, cells, rows]) + struct.pack('>HHBBBB', 0, 0, w, h, 0, 0) * (cells * rows))
    images[img] = (w, h)

# Plain images and strips (strip width = frames x frame width).
images.update({1: (10, 20), 97: (9, 16), 102: (12, 10), 98: (9, 16), 103: (12, 16), 104: (64, 16),
               26: (4, 12), 24: (240, 20), 25: (240, 14), 4: (160, 120), 13: (240, 200), 79: (240, 320),
               12: (16, 16), 5: (32, 16), 6: (128, 16), 7: (32, 16), 8: (48, 16), 9: (64, 16),
               10: (64, 16), 45: (64, 16), 14: (24, 24), 15: (24, 24), 16: (24, 24), 33: (24, 24),
               34: (24, 24), 35: (24, 24), 36: (24, 24), 77: (16, 16), 91: (96, 24), 92: (96, 24),
               93: (96, 24), 94: (80, 16), 95: (80, 16), 96: (80, 16), 100: (64, 16), 89: (30, 16),
               90: (24, 8), 40: (240, 320), 43: (120, 16), 53: (240, 90), 63: (240, 60), 54: (16, 16),
               44: (16, 16), 101: (16, 16), 47: (24, 100), 42: (96, 16), 48: (144, 24), 64: (120, 40),
               172: (64, 64), 173: (64, 64), 174: (64, 64)})
images.update({i: (60, 100) for i in range(81, 89)})
for img, (w, h) in images.items():
    put('%d.png' % img, png(w, h, grey(img)))

# Language files: 297 strings, each a Java writeUTF (u16 length + UTF-8 without NUL or
# supplementary characters). All five carry the same short English texts.
text = {0: 'Credits', 1: 'Loading...', 2: 'Sound', 3: 'Turn the sound on?', 4: 'Language',
        5: 'Choose a language', 6: 'Polski', 7: '\u010ce\u0161tina', 8: 'Portugu\u00eas',
        9: 'T\u00fcrk\u00e7e', 10: '\u0420\u0443\u0441\u0441\u043a\u0438\u0439', 11: 'Exit',
        12: 'Resume', 13: 'LEVEL ', 14: ' COMPLETE', 43: 'GAME OVER', 44: ' combo', 45: 'CELL',
        46: 'Eat smaller cells and grow through 18 levels.', 47: 'SURVIVAL',
        48: 'Eat the food and survive the waves.', 49: 'Exit the game?', 50: 'Results',
        51: 'Controls', 52: 'Vibration', 53: 'Help', 54: 'About', 55: 'Version %%', 56: 'Options',
        57: 'On', 58: 'Off', 71: 'Cells eaten', 72: 'Parts', 73: 'Best combo', 74: 'Items',
        75: 'Enemies', 76: 'Power-ups', 77: 'Food', 78: 'This level', 79: 'Total', 80: 'Play',
        81: 'Main menu', 82: 'Choose a game', 83: 'Start a new % game? Your progress is lost.',
        84: 'New game', 85: 'Reset', 86: 'Reset game', 87: 'Delete all progress and scores?',
        88: 'Place parts', 89: 'Arm sizes', 90: 'Arm strength', 91: 'Colours',
        92: 'Up and down change the strength.', 93: 'Press fire to change the strength.',
        94: 'Add copies around the arm and turn them.', 95: 'Shop', 96: 'Purchase information.',
        97: 'Pick a part slot.', 98: 'Place the part on the arm.', 99: 'Share the size between the arms.',
        100: 'Set the arm strength.', 101: 'Set the style and colours.', 102: 'ALL LEVELS DONE',
        103: 'Eat smaller cells to grow.', 104: 'Eat enough cells to end the level.',
        105: 'Press 5 to chase a smaller cell.', 106: 'Eaten cells fill your bar.',
        107: 'Keep away from bigger cells.', 108: 'Bigger cells hurt you.',
        109: 'This is you. Steer with the arrow keys.', 119: 'Press % for a random creature.',
        120: 'Play again with your creature.', 121: 'Change your creature. Press % for a random one.',
        122: 'Your creature can change. Press % for a random one.', 123: 'Tips', 124: 'Press a key',
        125: 'Eat the food and survive.', 126: 'The end', 127: 'Thanks for playing', 128: '5', 129: '0',
        130: 'Time', 131: 'Score', 132: 'High scores', 133: 'How to play',
        134: 'Eat smaller cells to grow, finish 18 levels and change your creature between them.',
        135: 'Eat the food, survive the waves and press fire to use a power-up.',
        136: 'Arrow keys: steer. 5: chase. 0: use a part. %: random creature. %: help.',
        137: 'Steer with the arrow keys. Press % to use a part and % to chase.', 141: 'Stage',
        142: 'New high score', 143: 'Enter your name', 144: 'Name', 145: ':', 146: 'Paused',
        149: 'Tell a friend', 151: 'Dizzy!', 152: 'Buy now', 162: 'Buy this item?',
        163: 'No scores yet.', 165: 'Demo level', 167: 'Buy', 168: 'Exit',
        169: 'The demo is over. Get the full game?', 170: 'Get the full game to play on.',
        171: 'DEMO OVER', 172: 'DEMO LEVEL', 175: ': ', 182: 'ONLINE',
        183: 'Play against other players online.', 184: 'Chosen', 185: 'Website',
        193: 'Online play needs a network connection.', 194: 'Visit %', 214: 'List', 224: 'Blocked!',
        243: 'Your creature', 244: 'Other creature', 264: 'Collection full',
        270: 'Credits', 279: 'The collection is full.', 295: 'Network fees',
        296: 'Online play may cost network fees. Go on?'}
parts = ['Spike', 'Shield', 'Dart', 'Mouth', 'Jet', 'Fins', 'Left bars', 'Right bars', 'Tail',
         'Eyes', 'Horn', 'Shell']
for i, p in enumerate(parts):
    text[19 + i] = p
    text[31 + i] = p + ': press % to use it.'
for i in range(6):
    text[59 + i] = 'World %d, level ' % (i + 1)
for i in range(110, 119):
    text[i] = 'Watch this cell.'
for i in range(138, 141):
    text[i] = 'Caught!'
for i in range(3):
    text[153 + 3 * i] = 'Game %d' % (i + 1)
    text[154 + 3 * i] = 'Another game from the shop.'
    text[155 + 3 * i] = 'Get it from the shop.'
data = b''
for i in range(297):
    s = text.get(i, 'Text %d' % i).encode('utf-8')
    data += struct.pack('>H', len(s)) + s
for lang in ['pl', 'cz', 'pt', 'tr', 'ru']:
    put(lang + '.bin', data)
