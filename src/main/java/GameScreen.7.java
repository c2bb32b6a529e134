import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

final class GameScreen extends FullCanvas implements Runnable {
    private int mode;
    private boolean running;
    private int width;
    private int height;
    private int keyCode;
    private int keyRepeat;
    private int ticks;
    private int menuIndex;
    private Random random;
    private int seed;
    private int animFrame;
    private int[] costs;
    private int[] dirDy;
    private int[] worldField;
    private int[] flagBits;
    private int battleState;
    private int blockRow;
    private int blockVariant;
    private int areaX;
    private int areaY;
    private int bonusType;
    private static int[] tileIds;

    private void generateMaze()
    {
        int x, y;
        // maze is a 5x5 room grid held as 11x11 cells: rooms at odd indices, the walls between
        // them at even ones, indexed maze[row][column]. Its values are 1 for wall and 0 for open.
        int maze[][] = new int[11][11];
        int ind = cellField(0);
        // maze2 is a multiple of four that selects a group of four tileIds: +0 floor, +1 and +2
        // variants, +3 path or wall. Only 0, 4 and 8 get extra passes below.
        int maze2 = cellField(2) << 2;
        bonusType = cellField(5);

        {
            for (x = 0; x < 11; x++)
            {
                for (y = 0; y < 11; y++)
                {
                    maze[x][y] = 1;
                }
            }
        }
        // The two passes open every odd row and odd column, joining all rooms; walls are then put
        // back at random.
        for (x = 1; x < 10; x += 2)
        {
            for (y = 1; y < 10; y++)
            {
                maze[x][y] = 0;
            }
        }
        for (x = 1; x < 10; x += 2)
        {
            for (y = 1; y < 10; y++)
            {
                maze[y][x] = 0;
            }
        }
        {
            // Row 2 gets one wall next to each inner crossing. The fixed dir=3 for three areas
            // keeps their fixed room layouts, drawn further down, reachable in a stable way.
            for (x = 2; x < 9; x += 2)
            {
                int dir = nextSeededRandom(4);
                if (areaX == 3 && areaY == 4 && x == 2)
                {
                    dir = 3;
                }
                if (areaX == 0 && areaY == 4 && x == 2)
                {
                    dir = 3;
                }
                if (areaX == 6 && areaY == 0 && x == 8)
                {
                    dir = 3;
                }
                // dirDy and costs are used as the row and column offsets of direction dir, and dir
                // is always 0 to 3 here.
                maze[2 + dirDy[dir]][x + costs[dir]] = 1;
            }
        }
        {
            for (y = 4; y < 9; y += 2)
            {
                for (x = 2; x < 9; x += 2)
                {
                    // Only three directions are drawn and 1 is remapped to 3, so direction 1 is
                    // never picked in these rows.
                    int dir = nextSeededRandom(3);
                    if (dir == 1)
                    {
                        dir = 3;
                    }
                    // The check only skips writing a wall that is already there; the result is the
                    // same either way.
                    if (maze[y + dirDy[dir]][x + costs[dir]] == 0)
                    {
                        maze[y + dirDy[dir]][x + costs[dir]] = 1;
                    }
                }
            }
        }
        {
            for (x = 0; x < 2; x++)
            {
                int dx, dy;
                // A crossing that would touch a fixed room is redrawn by setting dx to -1, which
                // keeps the loop going until a valid pair comes up.
                do
                {
                    dx = 2 + (nextSeededRandom(4) << 1);
                    dy = 2 + (nextSeededRandom(4) << 1);

                    if (areaX == 3 && areaY == 4 && dx == 2 && dy == 2)
                    {
                        dx = -1;
                    }
                    if (areaX == 0 && areaY == 4 && dx == 2 && dy == 2)
                    {
                        dx = -1;
                    }
                    if (areaX == 6 && areaY == 0 && dx == 8 && dy == 2)
                    {
                        dx = -1;
                    }

                }
                while (dx < 0);
                // Opening all four walls around a crossing removes the wall placed there earlier.
                maze[dy][dx - 1] = 0;
                maze[dy][dx + 1] = 0;
                maze[dy - 1][dx] = 0;
                maze[dy + 1][dx] = 0;
            }
        }
        {
            int dx, dy;
            do
            {
                // The 3x3 choice keeps dx+3 and dy+3 inside the 11-cell grid, since dx and dy can
                // be at most 6.
                dx = 2 + (nextSeededRandom(3) << 1);
                dy = 2 + (nextSeededRandom(3) << 1);

                if (areaX == 3 && areaY == 4 && dx == 2 && dy == 2)
                {
                    dx = -1;
                }
                if (areaX == 0 && areaY == 4 && dx == 2 && dy == 2)
                {
                    dx = -1;
                }
                if (areaX == 6 && areaY == 0 && dx == 6 && dy == 2)
                {
                    dx = -1;
                }

            }
            while (dx < 0);
            // This clears the walls of a whole 2x2 block of rooms, making one larger open area.
            maze[dy][dx - 1] = 0;
            maze[dy][dx + 1] = 0;
            maze[dy][dx + 3] = 0;
            maze[dy + 2][dx - 1] = 0;
            maze[dy + 2][dx + 1] = 0;
            maze[dy + 2][dx + 3] = 0;
            maze[dy - 1][dx] = 0;
            maze[dy + 1][dx] = 0;
            maze[dy + 3][dx] = 0;
            maze[dy - 1][dx + 2] = 0;
            maze[dy + 1][dx + 2] = 0;
            maze[dy + 3][dx + 2] = 0;
        }
        // Bits of ind open exits on the outer border at the middle of each side: 1 bottom, 2 left,
        // 4 right, 8 top.
        if ((ind & 1) != 0)
        {
            maze[10][5] = 0;
        }
        if ((ind & 2) != 0)
        {
            maze[5][0] = 0;
        }
        if ((ind & 4) != 0)
        {
            maze[5][10] = 0;
        }
        if ((ind & 8) != 0)
        {
            maze[0][5] = 0;
        }
        {
            // Each room is drawn as a 7x7 tile block at (x*7, y*7), filled first with the base
            // tile and then carved where its walls are open.
            for (y = 0; y < 5; y++)
            {
                for (x = 0; x < 5; x++)
                {
                    int i, j;
                    for (j = 0; j < 7; j++)
                    {
                        for (i = 0; i < 7; i++)
                        {
                            setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2]);
                        }
                    }
                    if (maze2 == 0)
                    {
                        // For maze2 0, each open side starts a winding path from the edge toward
                        // the room centre. It stops at the far side or when it meets tiles already
                        // carved, so paths from other sides join up.
                        if (maze[1 + (y << 1) - 1][1 + (x << 1)] == 0)
                        {
                            int dist = 0, x2 = 3, y2 = 0;
                            setPixelChannel(x * 7 + 2, y * 7 + 0, tileIds[maze2 + 3]);
                            setPixelChannel(x * 7 + 4, y * 7 + 0, tileIds[maze2 + 3]);
                            while (y2 < 6 && getTile(x * 7 + x2, y * 7 + y2) != tileIds[maze2 + 3])
                            {
                                setPixelChannel(x * 7 + x2, y * 7 + y2, tileIds[maze2 + 3]);
                                if (dist == 0)
                                {
                                    y2++;
                                }
                                if (dist == 1)
                                {
                                    int dir = nextSeededRandom(3);
                                    if (dir < 2)
                                    {
                                        x2 += 1 - (dir << 1);
                                    }
                                    else
                                    {
                                        y2++;
                                    }
                                }
                                // Hitting column 0 or 6 pushes the walker back inside and one row
                                // on, so the path never runs along the room edge.
                                if (x2 == 0)
                                {
                                    x2 = 1;
                                    y2++;
                                }
                                if (x2 == 6)
                                {
                                    x2 = 5;
                                    y2++;
                                }
                                dist = 1 - dist;
                            }
                        }
                        if (maze[1 + (y << 1) + 1][1 + (x << 1)] == 0)
                        {
                            int dist = 0, x2 = 3, y2 = 6;
                            setPixelChannel(x * 7 + 2, y * 7 + 6, tileIds[maze2 + 3]);
                            setPixelChannel(x * 7 + 4, y * 7 + 6, tileIds[maze2 + 3]);
                            while (y2 > 0 && getTile(x * 7 + x2, y * 7 + y2) != tileIds[maze2 + 3])
                            {
                                setPixelChannel(x * 7 + x2, y * 7 + y2, tileIds[maze2 + 3]);
                                if (dist == 0)
                                {
                                    y2--;
                                }
                                if (dist == 1)
                                {
                                    int dir = nextSeededRandom(3);
                                    if (dir < 2)
                                    {
                                        x2 += 1 - (dir << 1);
                                    }
                                    else
                                    {
                                        y2--;
                                    }
                                }
                                // This walker moves upward but still steps y2 forward on a side
                                // bump; the loop stays bounded because y2 only grows when it is
                                // clamped.
                                if (x2 == 0)
                                {
                                    x2 = 1;
                                    y2++;
                                }
                                if (x2 == 6)
                                {
                                    x2 = 5;
                                    y2++;
                                }
                                dist = 1 - dist;
                            }
                        }
                        if (maze[1 + (y << 1)][1 + (x << 1) - 1] == 0)
                        {
                            int dist = 0, x2 = 0, y2 = 3;
                            setPixelChannel(x * 7 + 0, y * 7 + 2, tileIds[maze2 + 3]);
                            setPixelChannel(x * 7 + 0, y * 7 + 4, tileIds[maze2 + 3]);
                            while (x2 < 6 && getTile(x * 7 + x2, y * 7 + y2) != tileIds[maze2 + 3])
                            {
                                setPixelChannel(x * 7 + x2, y * 7 + y2, tileIds[maze2 + 3]);
                                if (dist == 0)
                                {
                                    x2++;
                                }
                                if (dist == 1)
                                {
                                    int dir = nextSeededRandom(3);
                                    if (dir < 2)
                                    {
                                        y2 += 1 - (dir << 1);
                                    }
                                    else
                                    {
                                        x2++;
                                    }
                                }
                                if (y2 == 0)
                                {
                                    y2 = 1;
                                    x2++;
                                }
                                if (y2 == 6)
                                {
                                    y2 = 5;
                                    x2++;
                                }
                                dist = 1 - dist;
                            }
                        }
                        if (maze[1 + (y << 1)][1 + (x << 1) + 1] == 0)
                        {
                            int dist = 0, x2 = 6, y2 = 3;
                            setPixelChannel(x * 7 + 6, y * 7 + 2, tileIds[maze2 + 3]);
                            setPixelChannel(x * 7 + 6, y * 7 + 4, tileIds[maze2 + 3]);
                            while (x2 > 0 && getTile(x * 7 + x2, y * 7 + y2) != tileIds[maze2 + 3])
                            {
                                setPixelChannel(x * 7 + x2, y * 7 + y2, tileIds[maze2 + 3]);
                                if (dist == 0)
                                {
                                    x2--;
                                }
                                if (dist == 1)
                                {
                                    int dir = nextSeededRandom(3);
                                    if (dir < 2)
                                    {
                                        y2 += 1 - (dir << 1);
                                    }
                                    else
                                    {
                                        x2--;
                                    }
                                }
                                if (y2 == 0)
                                {
                                    y2 = 1;
                                    x2++;
                                }
                                if (y2 == 6)
                                {
                                    y2 = 5;
                                    x2++;
                                }
                                dist = 1 - dist;
                            }
                        }
                    }
                    else
                    {
                        if (maze[1 + (y << 1) - 1][1 + (x << 1)] == 0)
                        {
                            for (j = 0; j < 5; j++)
                            {
                                // Other kinds carve rough corridors with a random width of 0 to 4.
                                // The row at the room edge is always width 2, so neighbouring
                                // rooms line up where they meet.
                                int width = j == 0 ? 2 : nextSeededRandom(5);
                                for (i = 3 - width / 2; i < 3 - width / 2 + width + 1; i++)
                                {
                                    setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2 + 3]);
                                }
                            }
                        }
                        if (maze[1 + (y << 1) + 1][1 + (x << 1)] == 0)
                        {
                            for (j = 2; j < 7; j++)
                            {
                                int width = j == 6 ? 2 : nextSeededRandom(5);
                                for (i = 3 - (width + 1) / 2; i < 3 - (width + 1) / 2 + width + 1; i++)
                                {
                                    setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2 + 3]);
                                }
                            }
                        }
                        if (maze[1 + (y << 1)][1 + (x << 1) - 1] == 0)
                        {
                            for (i = 0; i < 5; i++)
                            {
                                int width = i == 0 ? 2 : nextSeededRandom(5);
                                for (j = 3 - width / 2; j < 3 - width / 2 + width + 1; j++)
                                {
                                    setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2 + 3]);
                                }
                            }
                        }
                        if (maze[1 + (y << 1)][1 + (x << 1) + 1] == 0)
                        {
                            for (i = 2; i < 7; i++)
                            {
                                int width = i == 6 ? 2 : nextSeededRandom(5);
                                for (j = 3 - (width + 1) / 2; j < 3 - (width + 1) / 2 + width + 1; j++)
                                {
                                    setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2 + 3]);
                                }
                            }
                        }
                        // A corner is filled only when both rooms beside it and the diagonal one
                        // are all linked, so open areas have no pillar left in the middle.
                        if (y > 0 && x > 0)
                        {
                            if (maze[1 + (y << 1) - 1][1 + (x << 1)] == 0 && maze[1 + ((y - 1) << 1)][1 + (x << 1) - 1] == 0 &&
                                    maze[1 + (y << 1)][1 + (x << 1) - 1] == 0 && maze[1 + (y << 1) - 1][1 + ((x - 1) << 1)] == 0)
                            {
                                for (j = 0; j < 2; j++)
                                {
                                    for (i = 0; i < 2; i++)
                                    {
                                        setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2 + 3]);
                                    }
                                }
                            }
                        }
                        if (y > 0 && x < 4)
                        {
                            if (maze[1 + (y << 1) - 1][1 + (x << 1)] == 0 && maze[1 + ((y - 1) << 1)][1 + (x << 1) + 1] == 0 &&
                                    maze[1 + (y << 1)][1 + (x << 1) + 1] == 0 && maze[1 + (y << 1) - 1][1 + ((x + 1) << 1)] == 0)
                            {
                                for (j = 0; j < 2; j++)
                                {
                                    for (i = 5; i < 7; i++)
                                    {
                                        setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2 + 3]);
                                    }
                                }
                            }
                        }
                        if (y < 4 && x > 0)
                        {
                            if (maze[1 + (y << 1) + 1][1 + (x << 1)] == 0 && maze[1 + ((y + 1) << 1)][1 + (x << 1) - 1] == 0 &&
                                    maze[1 + (y << 1)][1 + (x << 1) - 1] == 0 && maze[1 + (y << 1) + 1][1 + ((x - 1) << 1)] == 0)
                            {
                                for (j = 5; j < 7; j++)
                                {
                                    for (i = 0; i < 2; i++)
                                    {
                                        setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2 + 3]);
                                    }
                                }
                            }
                        }
                        if (y < 4 && x < 4)
                        {
                            if (maze[1 + (y << 1) + 1][1 + (x << 1)] == 0 && maze[1 + ((y + 1) << 1)][1 + (x << 1) + 1] == 0 &&
                                    maze[1 + (y << 1)][1 + (x << 1) + 1] == 0 && maze[1 + (y << 1) + 1][1 + ((x + 1) << 1)] == 0)
                            {
                                for (j = 5; j < 7; j++)
                                {
                                    for (i = 5; i < 7; i++)
                                    {
                                        setPixelChannel(x * 7 + i, y * 7 + j, tileIds[maze2 + 3]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (maze2 == 0)
        {
            for (y = 0; y < 35; y++)
            {
                for (x = 0; x < 35; x++)
                {
                    // About one floor tile in sixteen becomes the +2 variant.
                    if (getTile(x, y) == tileIds[maze2] && (nextSeededRandom(16) == 0))
                    {
                        setPixelChannel(x, y, tileIds[maze2 + 2]);
                    }
                }
            }
        }
        if (maze2 == 4)
        {
            for (y = 1; y < 34; y++)
            {
                for (x = 1; x < 34; x++)
                {
                    // Scattered +0 tiles are put only inside solid 3x3 blocks of +3 tiles, so they
                    // never touch an edge of the carved shape.
                    if (nextSeededRandom(6) == 0 && getTile(x - 1, y - 1) == tileIds[maze2 + 3] && getTile(x, y - 1) == tileIds[maze2 + 3] &&
                            getTile(x + 1, y - 1) == tileIds[maze2 + 3] && getTile(x - 1, y) == tileIds[maze2 + 3] &&
                            getTile(x + 1, y) == tileIds[maze2 + 3] &&
                            getTile(x - 1, y + 1) == tileIds[maze2 + 3] && getTile(x, y + 1) == tileIds[maze2 + 3] &&
                            getTile(x + 1, y + 1) == tileIds[maze2 + 3])
                    {
                        setPixelChannel(x, y, tileIds[maze2]);
                    }
                }
            }
        }
        if (maze2 == 8)
        {
            // The loop stops at 34 so x+1 and y+1 stay on the map; the 2x2 block uses four tiles
            // in a row starting at tileIds[maze2+1].
            for (y = 0; y < 34; y++)
            {
                for (x = 0; x < 34; x++)
                {
                    // The scan runs top-left to bottom-right and rewrites as it goes, so blocks
                    // that overlap are placed greedily and never overwrite each other.
                    if (getTile(x, y) == tileIds[maze2] && getTile(x + 1, y) == tileIds[maze2] && getTile(x, y + 1) == tileIds[maze2] &&
                            getTile(x + 1, y + 1) == tileIds[maze2])
                    {
                        setPixelChannel(x, y, tileIds[maze2 + 1]);
                        setPixelChannel(x + 1, y, tileIds[maze2 + 1] + 1);
                        setPixelChannel(x, y + 1, tileIds[maze2 + 1] + 2);
                        setPixelChannel(x + 1, y + 1, tileIds[maze2 + 1] + 3);
                    }
                }
            }
        }
        // Special areas overwrite the generated tiles with fixed features; they depend on saved
        // flags, so they must come after generation.
        if (areaX == 6 && areaY == 3)
        {
            setPixelChannel(17, 17, 11);
            for (y = 16; y < 19; y++)
            {
                setPixelChannel(0, y, 14);
                setPixelChannel(0 + 1, y, 14);
            }
            if (getFlag(1) != 0)
            {
                setPixelChannel(0, 17, 2);
                setPixelChannel(0 + 1, 17, 2);
            }
            setPixelChannel(0 + 2, 17, 2);
        }
        if (areaX == 5 && areaY == 3)
        {
            for (y = 16; y < 19; y++)
            {
                setPixelChannel(35 - 1, y, 14);
                setPixelChannel(35 - 2, y, 14);
            }
            if (getFlag(1) != 0)
            {
                setPixelChannel(35 - 1, 17, 2);
                setPixelChannel(35 - 2, 17, 2);
            }
            setPixelChannel(35 - 3, 17, 2);
        }
        if (areaX == 3 && areaY == 2)
        {
            setPixelChannel(17, 17, 11);
            for (y = 0; y < 4; y++)
            {
                for (x = 16; x < 19; x++)
                {
                    setPixelChannel(x, y, 0);
                }
            }
            setPixelChannel(15, 0, 38);
            setPixelChannel(19, 0, 38);
            setPixelChannel(18, 1, 38);
            if (getFlag(2) == 0)
            {
                setPixelChannel(16, 1, 39);
                setPixelChannel(17, 1, 40);
                setPixelChannel(16, 2, 41);
                setPixelChannel(17, 2, 42);
            }
            else
            {
                setPixelChannel(16, 1, 39);
                setPixelChannel(18, 1, 40);
                setPixelChannel(16, 2, 41);
                setPixelChannel(18, 2, 42);
            }
            for (y = 16; y < 19; y++)
            {
                setPixelChannel(0, y, 14);
                setPixelChannel(0 + 1, y, 14);
            }
            if (getFlag(3) != 0)
            {
                setPixelChannel(0, 17, 13);
                setPixelChannel(0 + 1, 17, 13);
            }
            setPixelChannel(0 + 2, 17, 2);
        }
        if (areaX == 2 && areaY == 2)
        {
            for (y = 16; y < 19; y++)
            {
                setPixelChannel(35 - 1, y, 14);
                setPixelChannel(35 - 2, y, 14);
            }
            if (getFlag(3) != 0)
            {
                setPixelChannel(35 - 1, 17, 13);
                setPixelChannel(35 - 2, 17, 13);
            }
            setPixelChannel(35 - 3, 17, 0);
        }
        if (areaX == 0 && areaY == 0)
        {
            setPixelChannel(3, 3, 12);
        }
        if (areaX == 6 && areaY == 2)
        {
            for (y = 30; y < 33; y++)
            {
                for (x = 30; x < 33; x++)
                {
                    setPixelChannel(x, y, 0);
                }
            }
            if (getStatusBit(5) != 0)
            {
                setPixelChannel(31, 31, 21);
            }
            else
            {
                setPixelChannel(31, 31, 20);
            }
        }
        if (areaX == 3 && areaY == 0)
        {
            for (y = 2; y < 5; y++)
            {
                for (x = 30; x < 33; x++)
                {
                    setPixelChannel(x, y, 0);
                }
            }
            if (getEffectBit(5) != 0)
            {
                setPixelChannel(31, 3, 21);
            }
            else
            {
                setPixelChannel(31, 3, 20);
            }
        }
        // One 7x7 room layout per row, four bits per tile
        int last[] =
        {
            71582720, 1127297856, 1125323584, 1093808448, 68359168, 70464512, 70464512
        };
        // num 3 means no fixed room; 0 to 2 pick one of three layouts, and the third is drawn in
        // room column 4.
        int num = 3, offset = 0;
        if (areaX == 3 && areaY == 4)
        {
            num = 0;
        }
        if (areaX == 0 && areaY == 4)
        {
            num = 1;
        }
        if (areaX == 6 && areaY == 0)
        {
            num = 2;
            offset = 4;
        }
        if (num < 3)
        {
            for (y = 0; y < 7; y++)
            {
                for (x = 0; x < 7; x++)
                {
                    // Each row value packs seven 4-bit tile indices, x=0 in bits 28-31 down to x=6
                    // in bits 4-7; the lowest nibble is never read. The index picks from a block
                    // of five tileIds per room kind, starting at 16.
                    setPixelChannel(x + offset * 7, y, tileIds[16 + 5 * num + ((last[y] >> (4 * (7 - x))) & 0xf)]);
                }
            }
            // The centre tile is set to 21 when countInQueue is nonzero, otherwise to 20 if the
            // flag is set, and is left as laid out if neither holds.
            if (countInQueue(10 + num) != 0)
            {
                setPixelChannel(3 + offset * 7, 3, 21);
            }
            else if (getFlag(1 + num) != 0)
            {
                setPixelChannel(3 + offset * 7, 3, 20);
            }
        }
        // These random draws must stay in this order after the layout draws: one seeded sequence
        // builds each area, so any change moves every later result.
        blockVariant = 1 + nextSeededRandom(6);
        battleState = nextSeededRandom(5);
        blockRow = nextSeededRandom(5);
        // The scan goes row by row from a random room until its centre tile is one of the four
        // base tiles, wrapping round at the end. It never stops if no room centre holds one of
        // them.
        while (true)
        {
            int tile = getTile(7 * battleState + 3, 7 * blockRow + 3);
            if (tile == tileIds[maze2] || tile == tileIds[maze2 + 1] || tile == tileIds[maze2 + 2] || tile == tileIds[maze2 + 3])
            {
                break;
            }
            battleState++;
            if (battleState > 4)
            {
                battleState = 0;
                blockRow++;
            }
            if (blockRow > 4)
            {
                blockRow = 0;
            }
        }
        for (y = 7 * blockRow + 2; y < 7 * blockRow + 5; y++)
        {
            for (x = 7 * battleState + 2; x < 7 * battleState + 5; x++)
            {
                setPixelChannel(x, y, tileIds[maze2 + 3]);
            }
        }
        // The room flag decides between tile 21 and tile 20 at the chosen room's centre.
        if (getRoomFlag(areaX, areaY) != 0)
        {
            setPixelChannel(7 * battleState + 3, 7 * blockRow + 3, 21);
        }
        else
        {
            setPixelChannel(7 * battleState + 3, 7 * blockRow + 3, 20);
        }
        // This runs last so that every carved tile, fixed ones too, gets its +1 floor border.
        if (maze2 == 0)
        {
            for (y = 0; y < 35; y++)
            {
                for (x = 0; x < 35; x++)
                {
                    if (getTile(x, y) == tileIds[maze2] && (getTile(x, y - 1) == tileIds[maze2 + 3] || getTile(x, y + 1) == tileIds[maze2 + 3] ||
                                                            getTile(x - 1, y) == tileIds[maze2 + 3] || getTile(x + 1, y) == tileIds[maze2 + 3]))
                    {
                        setPixelChannel(x, y, tileIds[maze2 + 1]);
                    }
                }
            }
        }
    }

    private int getRoomFlag(int i, int j)
    {
        // Rooms are numbered i + j*7 and packed 32 per int; room (3,4) is bit 31 of word 0 and
        // room (4,4) is bit 0 of word 1.
        return ((flagBits[(i + j * 7) / 32] >> ((i + j * 7) % 32)) & 0x1);
    }

    private void setRoomFlag(int i, int j)
    {
        flagBits[(i + j * 7) / 32] |= 1 << ((i + j * 7) % 32);
    }

    private int getTile(int x, int y)
    {
        int grid, data, char_, border = 0;
        // Coordinates outside the map are clamped to the nearest edge tile instead of failing,
        // which lets neighbour checks run on the first and last rows and columns without bounds
        // tests.
        if (y <= -1)
        {
            y = 0;
            border = 1;
        }
        if (y >= 35)
        {
            y = 34;
            border = 1;
        }
        if (x <= -1)
        {
            x = 0;
            border = 1;
        }
        if (x >= 35)
        {
            x = 34;
            border = 1;
        }
        // Four tiles per int, ten ints per row
        grid = worldField[((x + x / 7) / 4) + (y + y / 7) * 10];
        // Byte 0 of each int is its most significant byte, so column position 0 needs the largest
        // shift and position 3 needs none.
        char_ = (x + x / 7) % 4;
        if (char_ == 0)
        {
            grid >>= 24;
        }
        if (char_ == 1)
        {
            grid >>= 16;
        }
        if (char_ == 2)
        {
            grid >>= 8;
        }
        // Masking after the shift drops the higher bytes and any sign bits, so the result is
        // always 0 to 255.
        data = grid & 0xff;
        // Off-map reads turn tiles 39 to 42 into 38, so a clamped edge lookup never reports one of
        // those four tiles, even when the edge tile holds one.
        if (border == 1)
        {
            if (data == 39 || data == 40 || data == 41 || data == 42)
            {
                data = 38;
            }
        }
        return data;
    }

    private int getTileForDraw(int i, int j)
    {
        int tile = getTile(i, j);
        // Tiles shown depend on flags: without flag 1, tiles 14 and 16 show as 18, and so on. The
        // listed tiles then switch to the next id every four frames to animate.
        if (getFlag(1) == 0 && (tile == 14 || tile == 16))
        {
            tile = 18;
        }
        if (getFlag(2) == 0 && tile == 2)
        {
            tile = 0;
        }
        if (getFlag(3) == 0 && tile == 43)
        {
            tile = 44;
        }
        if (tile == 14 || tile == 16 || tile == 18 || tile == 49 || tile == 51)
        {
            tile = tile + ((animFrame / 4) % 2);
        }
        return tile;
    }
}
