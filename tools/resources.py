#!/usr/bin/env python3
"""Writes the binary resources of src/main/resources/res from tools/resources.txt.

Run from the project root: python3 tools/resources.py
Hand-made data (sprites, images, fonts, menus, table 278, story board, packs, refused names)
comes from tools/resources.txt; the puzzles (266, 267, 269, 273, 275-277) are made here with a
fixed seed and checked to be solvable. The texts (res/text0.txt) and GameMidlet.jad are written
by hand. All integers are big-endian.
"""
import os
import random
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'res')
FIRST_SPRITE_IMAGE = 1000
COLOURS = ['d04040', '40a040', '4060d0', 'e0a020', 'a040c0', '20a0a0', 'c07030', '808080']


WRITTEN = {'text0.txt'}


def write(name, data):
    WRITTEN.add(str(name))
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(bytes(data))


def png(width, height, colour):
    rgb = bytes.fromhex(colour)
    raw = b''.join(b'\0' + rgb * width for _ in range(height))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi():
    # One track holding only its end: a blank tune
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def table(rows, flat):
    """GameUtils.decodeTable format, 4-byte counts and values (header type 2 for both): flat
    (mode 0) is the value count and the values; else the row count, then each row's count and
    values."""
    if flat:
        values = [v for row in rows for v in row]
        return bytes([2 | 2 << 2]) + ints([len(values)] + values)
    return bytes([2 | 2 << 2]) + ints([len(rows)]) + b''.join(ints([len(row)] + row) for row in rows)


# ------------------------------------------------------------------------ readable source list
def read_source():
    src = {'sprites': [], 'images': [], 'fonts': [], 'colours': [], 'packs': [], 'refuse': [],
           'tables': {}, 'menus': {}, 'chapters': [], 'cells': [], 'pictures': {}}
    for line in open(os.path.join(ROOT, 'tools', 'resources.txt')):
        words = []
        for w in line.split():
            # a word starting with '#' is a colour when six hex digits follow, else a comment
            if w[0] == '#' and not (len(w) == 7 and all(c in '0123456789abcdef' for c in w[1:])):
                break
            words.append(w)
        if not words:
            continue
        key, args = words[0], words[1:]
        colour = [a[1:] for a in args if a.startswith('#')]
        nums = [a for a in args if not a.startswith('#')]
        if key == 'sprite':
            src['sprites'].append({'id': int(nums[0]), 'box': list(map(int, nums[2:6])),
                                   'bounds': list(map(int, nums[7:11])), 'frames': [], 'seqs': []})
        elif key == 'frame':
            w, h = int(nums[0]), int(nums[1])
            at = list(map(int, nums[nums.index('at') + 1:nums.index('at') + 3])) if 'at' in nums else [0, 0]
            times = int(nums[nums.index('times') + 1]) if 'times' in nums else 1
            src['sprites'][-1]['frames'].append((w, h, at, times, colour[0] if colour else None))
        elif key == 'seq':
            src['sprites'][-1]['seqs'].append(list(map(int, nums)))
        elif key == 'image':
            src['images'].append((int(nums[0]), int(nums[1]), int(nums[2]), colour[0]))
        elif key == 'font':
            src['fonts'].append(list(map(int, nums)))
        elif key == 'colour':
            src['colours'].append((int(nums[0]), colour[0]))
        elif key == 'pack':
            src['packs'].append(list(map(int, nums)))
        elif key == 'refuse':
            src['refuse'] += nums
        elif key == 'table':
            current = src['tables'][int(nums[0])] = {'flat': nums[1] == '0', 'rows': []}
        elif key == 'row':
            current['rows'].append(list(map(int, nums)))
        elif key == 'menu':
            menu = src['menus'][int(nums[0])] = []
        elif key == 'page':
            menu.append({'id': int(nums[0]), 'title': int(nums[1]), 'items': []})
        elif key == 'item':
            menu[-1]['items'].append(list(map(int, nums)))
        elif key == 'chapter':
            src['chapters'].append((int(nums[0]), int(nums[1]), [tuple(map(int, s.split(':'))) for s in nums[2:]]))
        elif key == 'cell':
            src['cells'].append((int(nums[0]), int(nums[1]), nums[2], list(map(int, nums[3:]))))
        elif key == 'pictures':
            src['pictures'][int(nums[0])] = list(map(int, nums[1:]))
        else:
            raise ValueError(line)
    return src


# ------------------------------------------------------------------------ hand-made resources
def sprites(src):
    """Descriptor per sprite (12-byte records, byte 32 = 0), one flat PNG per frame line."""
    image_id = FIRST_SPRITE_IMAGE
    images_of = {}
    for n, s in enumerate(src['sprites']):
        records = []
        images_of[s['id']] = []
        for k, (w, h, at, times, colour) in enumerate(s['frames']):
            for t in range(times):
                # a line of frames without a colour gets one image per frame, in varied colours
                if t == 0 or colour is None:
                    write(image_id, png(w, h, colour or COLOURS[(n + k + t) % len(COLOURS)]))
                    images_of[s['id']].append(image_id)
                    image_id += 1
                records.append(ints([image_id - 1] + at))
        seqs = bytes([len(s['seqs'])]) + b''.join(bytes([len(q)] + q) for q in s['seqs'])
        write(s['id'], ints(s['box'] + s['bounds']) + bytes([0, len(records)]) + b''.join(records) + seqs)
    for i, w, h, colour in src['images']:
        write(i, png(w, h, colour))
    return images_of


def menus(src):
    """TimedScreen's tables: pages (id, first item, item count, title) then items at 5 + 16 N."""
    for menu_id, pages in src['menus'].items():
        page_ints, item_ints, first = [], [], 0
        for p in pages:
            page_ints += [p['id'], first, len(p['items']), p['title']]
            first += len(p['items'])
            for t, kind, target, text in p['items']:
                item_ints += [t, p['id'], kind, target, text]
        write(menu_id, b'\0' + ints([len(page_ints)] + page_ints) + b'\0' + ints([len(item_ints)] + item_ints))


def board(src):
    """268: chapter steps and metas, lines per game row and variant, scene pictures."""
    data = b''
    for meta0, meta1, steps in src['chapters']:
        data += bytes([len(steps)] + [row | col << 4 for row, col in steps] + [meta0, meta1])
    for row in range(15):
        for col in range(2):
            for part in ('main', 'alt'):
                lines = [v for r, c, p, v in src['cells'] if (r, c, p) == (row, col, part)]
                female = b''.join(struct.pack('>bbi', m, ptr, f) for m, ptr, f, _ in lines)
                male = b''.join(struct.pack('>bbi', m, ptr, x) for m, ptr, _, x in lines)
                if part == 'main':
                    counts, body = [len(lines), len(lines)], female + male
                else:
                    data += bytes(counts + [len(lines), len(lines)]) + body + female + male
    for row in range(15):
        data += struct.pack('>4b', *src['pictures'][row])
    write(268, data)


# ------------------------------------------------------------------------ 266: pipe boards (405)
EMPTY, END, STRAIGHT, CURVE_L, CURVE_L2, CURVE_R, CURVE_R2 = range(7)


def pipe_trace(cells):
    """Port of PuzzleScreen.rankOf: the flow from the right of cell 8 must leave cell 0 to the left."""
    enters = {1: (STRAIGHT, CURVE_L2, CURVE_R2), -1: (STRAIGHT, CURVE_L, CURVE_R),
              3: (END, CURVE_R, CURVE_R2), -3: (END, CURVE_L, CURVE_L2)}
    cell, prev = 8, 9
    for _ in range(10):
        piece = cells[cell]
        if piece == EMPTY or (cell == 8 and piece not in (STRAIGHT, CURVE_R)):
            return False
        step = {STRAIGHT: 1 if cell >= prev else -1, END: -3 if cell < prev else 3,
                CURVE_L: 1 if prev - cell == 3 else 3, CURVE_L2: 3 if cell >= prev else -1,
                CURVE_R: -3 if cell < prev else 1, CURVE_R2: -3 if cell - prev != 3 else -1}[piece]
        prev, cell = cell, cell + step
        if step == -1 and cell == -1:
            return True
        if ((step == 1 and cell % 3 == 0) or (step == -1 and cell % 3 == 2) or not 0 <= cell <= 8
                or cells[cell] not in enters[step]):
            return False
    return False


def pipe_move(cells, direction):
    """PuzzleScreen.shiftTile: the neighbour above/below/left/right of the empty cell moves in."""
    cells = list(cells)
    empty = cells.index(EMPTY)
    source = {0: empty - 3 if empty > 2 else None, 1: empty + 3 if empty < 6 else None,
              2: empty - 1 if empty % 3 > 0 else None, 3: empty + 1 if empty % 3 < 2 else None}[direction]
    if source is None:
        return None
    cells[empty], cells[source] = cells[source], EMPTY
    return cells


def pipe_boards(rng):
    """40 boards, slid away from a solved one; harder rows take more slides. Row 25 is the demo."""
    solved = []
    while len(solved) < 60:
        cells = [rng.randint(1, 6) for _ in range(9)]
        cells[rng.randrange(9)] = EMPTY
        if pipe_trace(cells) and cells not in solved:
            solved.append(cells)
    rows = []
    for r in range(40):
        while True:
            if r == 25:
                # the demo slides directions 1, 3 and 0, then traces the path
                cells = done = rng.choice(solved)
                for d in (1, 2, 0):
                    cells = cells and pipe_move(cells, d)
                end = cells
                for d in (1, 3, 0):
                    end = end and pipe_move(end, d)
                if cells and end == done and not pipe_trace(cells):
                    break
                continue
            cells, last = rng.choice(solved), None
            for _ in range(3 + 2 * (r // 10)):
                last = rng.choice([d for d in range(4) if pipe_move(cells, d) and (last is None or d != last ^ 1)])
                cells = pipe_move(cells, last)
            if not pipe_trace(cells):
                break
        rows.append(cells)
    return rows


# ------------------------------------------------------------------------ 267: block pictures (406)
CODE_TABLE = [0, 10, 12, 12, 13, 14, 1, 2, 3, 18, 5, 15, 4, 0, 6, 7, 0, 8, 17, 16]


def block_layouts(rng):
    """Picture v holds CODE_TABLE[v] blocks (type 0) and some shapes that do not count (type 1),
    each entry [type, frame, x, height, z] on a 6x4 floor."""
    rows = []
    for v, blocks in enumerate(CODE_TABLE):
        others = 2 if v >= 6 or blocks == 0 else 0
        others += 2 if v >= 12 else 0
        places = rng.sample([(x, z) for x in range(6) for z in range(4)], blocks + others)
        row = []
        for k, (x, z) in enumerate(places):
            row += [0, 0, x, 0, z] if k < blocks else [1, rng.randrange(17), x, 0, z]
        rows.append(row)
    return rows


# ------------------------------------------------------------------------ 269: eleven rounds (400)
DEMO_PICKS = [(1, 2), (2, 5), (3, 4), (4, 5), (2, 3), (1, 3), (1, 3), (1, 2), (1, 2)]


def eleven_free(values):
    """SumElevenScreen.releaseSprites: the cells that can be picked, numbered as the game does."""
    free = [[r == 3 for c in range(6)] for r in range(4)]
    for r in range(2, -1, -1):
        for c in range(r + 3):
            if values[r + 1][c] == -1 and values[r + 1][c + 1] == -1 and values[r][c] != -1:
                free[r + 1][c] = free[r + 1][c + 1] = False
                free[r][c] = True
    cells = [(r, c) for c in range(6) for r in range(3, -1, -1) if free[r][c] and values[r][c] != -1]
    assert len(cells) <= 6
    return cells


def eleven_solvable(values, seen=None):
    """True when some order of pairs that add up to 11 clears cells 1 and 2 of the top row."""
    seen = set() if seen is None else seen
    key = str(values)
    if key in seen:
        return False
    seen.add(key)
    cells = eleven_free(values)
    for i, (r1, c1) in enumerate(cells):
        for r2, c2 in cells[i + 1:]:
            if values[r1][c1] + values[r2][c2] == 11:
                after = [list(row) for row in values]
                after[r1][c1] = after[r2][c2] = -1
                if (after[0][1] == -1 and after[0][2] == -1) or eleven_solvable(after, seen):
                    return True
    return False


def eleven_rounds(rng):
    """Ten rounds of four rows (3, 4, 5 and 6 numbers). Round 0 is the board the demo clears."""
    numbers = [[0] * (r + 3) for r in range(4)]
    cleared = [[0] * (r + 3) for r in range(4)]
    for a, b in DEMO_PICKS:
        cells = eleven_free(cleared)
        (r1, c1), (r2, c2) = cells[a - 1], cells[b - 1]
        numbers[r1][c1] = rng.randint(1, 10)
        numbers[r2][c2] = 11 - numbers[r1][c1]
        cleared[r1][c1] = cleared[r2][c2] = -1
    assert all(v > 0 for row in numbers for v in row)
    rounds = [numbers]
    while len(rounds) < 10:
        numbers = [[rng.randint(1, 10) for c in range(r + 3)] for r in range(4)]
        if eleven_solvable(numbers):
            rounds.append(numbers)
    return [row for board in rounds for row in board]


# ------------------------------------------------------------------------ 273: mazes (413)
# Cell bits as ShapeScreen draws them: 4 wall above, 1 wall below, 8 wall left, 2 wall right,
# 16 on the way out. The answer is the key of the one exit the centre reaches:
# 0 down (bottom exit), 1 up (top), 2 left, 3 right.
SIDES = {(0, -1): 4, (0, 1): 1, (-1, 0): 8, (1, 0): 2}


def maze(rng, size, answer):
    mid = size // 2
    exits = [(mid, size - 1), (mid, 0), (0, mid), (size - 1, mid)]
    # a random spanning tree of the cells
    links, seen, stack = set(), {(mid, mid)}, [(mid, mid)]
    while stack:
        x, y = stack[-1]
        nexts = [(x + dx, y + dy) for dx, dy in SIDES if 0 <= x + dx < size and 0 <= y + dy < size
                 and (x + dx, y + dy) not in seen]
        if not nexts:
            stack.pop()
            continue
        n = rng.choice(nexts)
        links.add(frozenset([(x, y), n]))
        seen.add(n)
        stack.append(n)

    def path(to):
        parent, todo = {(mid, mid): None}, [(mid, mid)]
        while todo:
            x, y = todo.pop()
            for dx, dy in SIDES:
                n = (x + dx, y + dy)
                if frozenset([(x, y), n]) in links and n not in parent:
                    parent[n] = (x, y)
                    todo.append(n)
        if to not in parent:
            return None
        way = [to]
        while parent[way[-1]]:
            way.append(parent[way[-1]])
        return way[::-1]
    way = path(exits[answer])
    if any(cell in way for k, cell in enumerate(exits) if k != answer):
        return maze(rng, size, answer)
    for k, cell in enumerate(exits):
        other = path(cell) if k != answer else None
        if other:
            # cut the other way where it leaves the answer's way
            n = next(i for i in range(1, len(other)) if other[i] not in way)
            links.discard(frozenset([other[n - 1], other[n]]))
    assert all(path(cell) is None for k, cell in enumerate(exits) if k != answer)
    cells = []
    for y in range(size):
        for x in range(size):
            bits = 16 if (x, y) in way else 0
            for (dx, dy), wall in SIDES.items():
                if frozenset([(x, y), (x + dx, y + dy)]) not in links and 0 <= x + dx < size and 0 <= y + dy < size:
                    bits |= wall
            cells.append(bits)
    return [answer] + cells


def mazes(rng):
    """Twelve 7x7 mazes, then twelve 9x9; answers cycle through the four exits."""
    return [maze(rng, size, k % 4) for size in (7, 9) for k in range(12)]


# ------------------------------------------------------------------------ 275-277: number cross
COMBOS = {}
for _mask in range(512):
    _digits = [d for d in range(1, 10) if _mask >> (d - 1) & 1]
    COMBOS.setdefault((len(_digits), sum(_digits)), []).append(_mask)


def cross_runs(white, n):
    runs = []
    for horizontal in (True, False):
        for a in range(1, n):
            run = []
            for b in range(1, n + 1):
                cell = (a, b) if horizontal else (b, a)
                if b < n and cell in white:
                    run.append(cell)
                else:
                    if run:
                        runs.append(run)
                    run = []
    return runs


def cross_solutions(white, runs, sums, limit, givens):
    """Up to limit solutions (cell -> digit): digits 1-9, distinct in a run, runs add up."""
    runs_of = {cell: [k for k, run in enumerate(runs) if cell in run] for cell in white}
    left, rest, used = [len(r) for r in runs], list(sums), [0] * len(runs)
    for cell, d in givens.items():
        for k in runs_of[cell]:
            left[k], rest[k], used[k] = left[k] - 1, rest[k] - d, used[k] | 1 << (d - 1)
    todo, value, found = set(white) - set(givens), dict(givens), []

    def candidates(cell):
        cand = 511
        for k in runs_of[cell]:
            fit = 0
            for combo in COMBOS.get((left[k], rest[k]), ()):
                fit |= 0 if combo & used[k] else combo
            cand &= fit
        return cand

    def walk():
        if len(found) >= limit:
            return
        if not todo:
            found.append(dict(value))
            return
        cell = min(sorted(todo), key=lambda c: bin(candidates(c)).count('1'))
        cand = candidates(cell)
        if not cand:
            return
        todo.remove(cell)
        for d in range(1, 10):
            if cand >> (d - 1) & 1:
                for k in runs_of[cell]:
                    left[k], rest[k], used[k] = left[k] - 1, rest[k] - d, used[k] | 1 << (d - 1)
                value[cell] = d
                walk()
                for k in runs_of[cell]:
                    left[k], rest[k], used[k] = left[k] + 1, rest[k] + d, used[k] & ~(1 << (d - 1))
        del value[cell]
        todo.add(cell)
    walk()
    return found


def cross_connected(white):
    """PuzzleScreen2.moveCursor steps only between neighbouring white squares, from (2, 2)."""
    seen, todo = {(2, 2)}, [(2, 2)]
    while todo:
        a, b = todo.pop()
        for cell in ((a + 1, b), (a - 1, b), (a, b + 1), (a, b - 1)):
            if cell in white and cell not in seen:
                seen.add(cell)
                todo.append(cell)
    return seen == white


def cross_puzzle(rng, n):
    """An n x n number cross (row 0 and column 0 hold the clues, every other row and column has
    white squares) with exactly one solution. A few digits are given (stored as the cell's mark)
    where changing digits did not make the solution unique."""
    while True:
        white = {(i, j) for i in range(1, n) for j in range(1, n) if rng.random() > 0.3}
        runs = cross_runs(white, n)
        runs_ok = all(len(run) >= 2 for run in runs)
        lines_used = all(any((a, b) in white for b in range(1, n)) and any((b, a) in white for b in range(1, n))
                         for a in range(1, n))
        if (2, 2) in white and len(white) >= (n - 1) ** 2 // 2 and runs_ok and lines_used and cross_connected(white):
            break
    value = {}
    for cell in sorted(white):
        used = {value[c] for run in runs if cell in run for c in run if c in value}
        free = [d for d in range(1, 10) if d not in used]
        if not free:
            return cross_puzzle(rng, n)
        value[cell] = rng.choices(free, [abs(d - 5) + 1 for d in free])[0]
    givens = {}
    for step in range(100):
        sums = [sum(value[c] for c in run) for run in runs]
        found = cross_solutions(white, runs, sums, 2 if step < 20 else 30, givens)
        if len(found) == 1:
            cells = [value[c] * 10 + givens.get(c, 0) if c in white else -1
                     for c in [(i, j) for i in range(1, n) for j in range(1, n)]]
            return struct.pack('>%db' % (2 + len(cells)), n, n, *cells)
        if step < 20:
            # change a digit where another solution differs, to an end of its range
            other = found[0] if found[0] != value else found[1]
            cell = rng.choice([c for c in sorted(white) if other[c] != value[c]])
            used = {value[c] for run in runs if cell in run for c in run if c != cell}
            free = [d for d in range(1, 10) if d not in used and d != value[cell]] or [value[cell]]
            value[cell] = rng.choice([min(free), max(free)])
        else:
            # give the digit that most other solutions get wrong
            cell = max(sorted(white), key=lambda c: sum(s[c] != value[c] for s in found))
            givens[cell] = value[cell]
    return cross_puzzle(rng, n)


# ------------------------------------------------------------------------ all
def main():
    os.makedirs(OUT, exist_ok=True)
    src = read_source()
    rng = random.Random(7)
    images_of = sprites(src)
    menus(src)
    board(src)
    for res, t in src['tables'].items():
        write(res, table(t['rows'], t['flat']))
    write(266, table(pipe_boards(rng), False))
    write(267, table(block_layouts(rng), False))
    write(269, table(eleven_rounds(rng), False))
    write(273, table(mazes(rng), False))
    for res, n in ((275, 5), (276, 6), (277, 7)):
        puzzles = []
        while len(puzzles) < 100:
            p = cross_puzzle(rng, n)
            if p not in puzzles:
                puzzles.append(p)
        write(res, b''.join(puzzles))
    names = [w.encode('latin-1') for w in src['refuse']]
    write(279, ints([len(names)]) + b''.join(bytes([len(w)]) + w for w in names))
    for res, face, style, size in src['fonts']:
        write(res, bytes([face, style, size]))
    for res, colour in src['colours']:
        write(res, ints([int(colour, 16)]))
    for n in range(5):
        write('snd%d.mid' % n, midi())
    lines = []
    for pack in src['packs']:
        ids = pack[1:] + [i for res in pack[1:] for i in images_of.get(res, [])]
        lines.append(' '.join(map(str, [pack[0]] + ids)))
    write('packs.txt', ('\n'.join(lines) + '\n').encode('ascii'))
    for name in os.listdir(OUT):
        if name not in WRITTEN:
            os.remove(os.path.join(OUT, name))


if __name__ == '__main__':
    main()
