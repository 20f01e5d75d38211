/*
 * Sprite sheet and bitmap font. One class serves the level sprites, the menu and mini-game sheets,
 * the tile sheets and the fonts. The art is a blank placeholder: every frame is drawn as an outlined
 * box of its size in the colour of the current palette, so layouts, actors and text lines show up
 * as boxes in their places.
 *
 * BYTE FORMAT of a sheet (what load(data, offset) reads). All numbers little-endian;
 * u16/s16 = unsigned/signed 16 bit, u32 = 32 bit.
 *
 *   u16 F                              frame count
 *   F x { s16 x, s16 y, u16 w, u16 h } frame box: w x h pixels, its top-left corner at (x, y)
 *                                      from the point the frame is drawn at
 *   u16 A                              animation count
 *   A x { u16 n,                       steps of this animation, then n records of
 *         n x { u16 frame,             frame shown
 *               u16 duration,          ticks the step lasts
 *               s16 dx, s16 dy,        offset of the frame from the draw point
 *               u16 flags } }          flip flags of the step (1 = horizontal, 2 = vertical)
 *   u16 P                              palette count
 *   P x u32 colour                     0xRRGGBB placeholder colour of palette p
 *   u16 firstChar                      font: char c is drawn as frame c - firstChar (glyph
 *                                      width = frame width, glyph height = tallest frame)
 *   u16 spaceWidth                     advance of ' ' and of chars that have no frame
 *   s16 charGap                        pixels added after every glyph
 *   s16 lineGap                        pixels between two text lines
 *
 * A sheet that is not a font still carries the last four values (any values). An empty entry
 * (null) loads as a sheet without frames. Plainest animations: animation i = one step
 * {i, 1, 0, 0, 0}; draw(g, a, x, y, flags) draws the first step of animation a, so sheets drawn that
 * way (letters, portraits) need one animation per index.
 * P = 0 takes the palettes from defaultData (same layout: u16 P, P x u32 colour); if that is not
 * set either, the colour is white.
 * Extra palette (loadPalette(i, data), selected by `animation`): u32 colour at offset 0; an empty
 * entry loads no extra palette.
 * Pack entries read with decompress are stored as is: decompress returns its input.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    /** Shared default palettes (/d1 entry 0), used by sheets that carry none. */
    public static byte[] defaultData;
    /** [0] = number of images held in sharedCache. */
    public static int[] sharedState = new int[1];
    /** Placeholder images shared by all sheets; sharedIndex holds two keys per image. */
    public static Image[] sharedCache;
    public static int[] sharedIndex;

    /** Width of the last text drawn or measured. */
    public static int textWidth;
    /** Height of the last text block drawn. */
    public static int lineHeight;
    /** Position after the last glyph drawn (x after it, y = top of its line). */
    public static int cursorX;
    public static int cursorY;
    /** When typeStart >= 0 only the characters typeStart <= i < typeEnd are drawn. */
    public static int typeStart = -1;
    public static int typeEnd = -1;
    /** When measureStart >= 0 measureText measures only measureStart <= i < measureEnd. */
    public static int measureStart = -1;
    public static int measureEnd = -1;

    /** Current palette. */
    public int palette;
    /** Extra palette from loadPalette, -1 = none. */
    public int animation = -1;
    public int loopCount;
    /** Number of palettes of the loaded sheet (at least 1). */
    public int paletteCount;
    /**
     * Text style values the callers set around their text draws (label alignment, outline, first
     * line of a scrolled box) and a load marker. The placeholder glyphs have no outline or scrolled
     * box, so these are kept and not read.
     */
    public int alignment;
    public int outlineStyle;
    public int textScroll;
    public int loadState;
    /** Animation steps, 5 ints each: frame, duration, dx, dy, flags. */
    public int[] frameData;
    /** Steps per animation; its length is the number of animations. */
    public int[] frameCounts;
    /** First record of each animation in frameData. */
    public int[] animFrameOffsets;
    /** [0] = glyph height. */
    public int[] metrics = new int[1];
    public int lineGap;
    /** [0] = advance of a space, [1] = gap after every glyph. */
    public int[] offsets = new int[2];

    private byte[] data;
    private int[] boxes;
    private int[] colours;
    private int[] extraColours;
    private int firstChar;
    private Image[][] images;

    public Sprite()
    {
    }

    public static byte[] decompress(byte[] data)
    {
        return data;
    }

    public static int blendColor(int c1, int c2, int w, int max)
    {
        int c = 0;
        for (int s = 0; s <= 16; s += 8)
        {
            int a = c1 >> s & 255;
            int b = c2 >> s & 255;
            c |= (a + (b - a) * w / max) << s;
        }
        return c;
    }

    private static int u16(byte[] d, int p)
    {
        return (d[p] & 255) | (d[p + 1] & 255) << 8;
    }

    private static int s16(byte[] d, int p)
    {
        return (short) u16(d, p);
    }

    private static int u32(byte[] d, int p)
    {
        return u16(d, p) | u16(d, p + 2) << 16;
    }

    private static int[] readColours(byte[] d, int p)
    {
        int n = u16(d, p);
        int[] c = new int[n];
        for (int i = 0; i < n; i++)
            c[i] = u32(d, p + 2 + i * 4) & 0xFFFFFF;
        return c;
    }

    public void load(byte[] d, int p)
    {
        data = d;
        if (d == null)
        {
            boxes = new int[0];
            frameCounts = new int[0];
            animFrameOffsets = new int[0];
            frameData = new int[0];
            colours = new int[] { 0xFFFFFF };
            paletteCount = 1;
            return;
        }
        int n = u16(d, p);
        p += 2;
        boxes = new int[n * 4];
        metrics[0] = 0;
        for (int i = 0; i < n * 4; i += 4)
        {
            boxes[i] = s16(d, p);
            boxes[i + 1] = s16(d, p + 2);
            boxes[i + 2] = u16(d, p + 4);
            boxes[i + 3] = u16(d, p + 6);
            if (boxes[i + 3] > metrics[0])
                metrics[0] = boxes[i + 3];
            p += 8;
        }
        int a = u16(d, p);
        p += 2;
        frameCounts = new int[a];
        animFrameOffsets = new int[a];
        int total = 0;
        int q = p;
        for (int i = 0; i < a; i++)
        {
            frameCounts[i] = u16(d, q);
            animFrameOffsets[i] = total;
            total += frameCounts[i];
            q += 2 + frameCounts[i] * 10;
        }
        frameData = new int[total * 5];
        for (int i = 0; i < a; i++)
        {
            p += 2;
            for (int r = animFrameOffsets[i] * 5; r < (animFrameOffsets[i] + frameCounts[i]) * 5; r += 5)
            {
                frameData[r] = u16(d, p);
                frameData[r + 1] = u16(d, p + 2);
                frameData[r + 2] = s16(d, p + 4);
                frameData[r + 3] = s16(d, p + 6);
                frameData[r + 4] = u16(d, p + 8);
                p += 10;
            }
        }
        colours = readColours(d, p);
        p += 2 + colours.length * 4;
        if (colours.length == 0)
            colours = defaultData != null && defaultData.length >= 2 ? readColours(defaultData, 0) : new int[0];
        if (colours.length == 0)
            colours = new int[] { 0xFFFFFF };
        paletteCount = colours.length;
        firstChar = u16(d, p);
        offsets[0] = u16(d, p + 2);
        offsets[1] = s16(d, p + 4);
        lineGap = s16(d, p + 6);
    }

    public void loadPalette(int i, byte[] d)
    {
        if (extraColours == null || extraColours.length <= i)
        {
            int[] c = new int[i + 1];
            for (int k = 0; k < c.length; k++)
                c[k] = extraColours != null && k < extraColours.length ? extraColours[k] : -1;
            extraColours = c;
        }
        extraColours[i] = d != null && d.length >= 4 ? u32(d, 0) & 0xFFFFFF : -1;
    }

    /** Colour of palette p, or of the extra palette selected by animation. */
    private int colour(int p)
    {
        if (animation >= 0 && extraColours != null && animation < extraColours.length
                && extraColours[animation] >= 0)
            return extraColours[animation];
        if (p < 0 || p >= colours.length)
            p = 0;
        return colours[p];
    }

    /** The shared placeholder image of a w x h box: outlined, and filled black when opaque. */
    private static Image sharedImage(int w, int h, int c, boolean opaque)
    {
        if (w <= 0 || h <= 0)
            return null;
        if (sharedCache == null || sharedIndex == null)
        {
            sharedCache = new Image[16];
            sharedIndex = new int[32];
            sharedState[0] = 0;
        }
        int key = w << 16 | h;
        int key2 = opaque ? c | 0x1000000 : c;
        int n = sharedState[0];
        for (int i = 0; i < n; i++)
            if (sharedIndex[i * 2] == key && sharedIndex[i * 2 + 1] == key2)
                return sharedCache[i];
        if (n >= sharedCache.length)
        {
            Image[] ic = new Image[n * 2];
            int[] ix = new int[n * 4];
            System.arraycopy(sharedCache, 0, ic, 0, n);
            System.arraycopy(sharedIndex, 0, ix, 0, n * 2);
            sharedCache = ic;
            sharedIndex = ix;
        }
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
                    rgb[y * w + x] = 0xFF000000 | c;
                else if (opaque)
                    rgb[y * w + x] = 0xFF000000;
        Image img = Image.createRGBImage(rgb, w, h, true);
        sharedCache[n] = img;
        sharedIndex[n * 2] = key;
        sharedIndex[n * 2 + 1] = key2;
        sharedState[0] = n + 1;
        return img;
    }

    public void setClip(int pal, int first, int last, int unused)
    {
        int n = boxes.length >> 2;
        if (last < 0)
            last = n - 1;
        if (images == null || images.length <= pal)
        {
            Image[][] im = new Image[pal + 1][];
            if (images != null)
                System.arraycopy(images, 0, im, 0, images.length);
            images = im;
        }
        if (images[pal] == null)
            images[pal] = new Image[n];
        int c = colours[pal < colours.length ? pal : 0];
        for (int f = first; f <= last && f < n; f++)
            images[pal][f] = sharedImage(boxes[f * 4 + 2], boxes[f * 4 + 3], c, false);
    }

    public void prepare()
    {
        for (int p = 0; p < colours.length; p++)
            setClip(p, 0, -1, -1);
    }

    public void release()
    {
        data = null;
    }

    public void setFrame(int pal, int first, int last)
    {
        if (images == null)
            return;
        for (int p = 0; p < images.length; p++)
        {
            if ((pal >= 0 && p != pal) || images[p] == null)
                continue;
            int end = last < 0 ? images[p].length - 1 : last;
            for (int f = first; f <= end && f < images[p].length; f++)
                images[p][f] = null;
        }
    }

    public void reset()
    {
        images = null;
    }

    /** Selects extra palette m (-1 = none), the same as setting animation. */
    public void setMode(int m)
    {
        animation = m;
    }

    /** Clears the text style (alignment, outline, scrolled box) so later text draws plainly. */
    public void clearStyle()
    {
        alignment = 0;
        outlineStyle = 0;
        textScroll = 0;
    }

    /** Puts the outline back on after a draw that turned it off. */
    public void restoreStyle()
    {
        outlineStyle = 1;
    }

    /** Ends a scrolled text box: the next box starts at its first line. */
    public void endText()
    {
        textScroll = 0;
    }

    /**
     * The 16 x 16 pixels of tile frame id as 0xARGB 4444 shorts, for DirectGraphics.drawPixels:
     * the placeholder outline of the tile in the current palette on black.
     */
    public short[] loadFrames(short id)
    {
        int c = colour(palette);
        short edge = (short) (0xF000 | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF));
        short[] px = new short[256];
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                px[y * 16 + x] = x == 0 || y == 0 || x == 15 || y == 15 ? edge : (short) 0xF000;
        return px;
    }

    public Image getImage(int id)
    {
        return sharedImage(boxes[id * 4 + 2], boxes[id * 4 + 3], colour(palette), true);
    }

    /** Draws box f (f < 0: no frame image) of w x h at bx, by. */
    private void paintBox(Graphics g, int f, int bx, int by, int w, int h)
    {
        if (w <= 0 || h <= 0)
            return;
        if (f >= 0 && animation < 0 && images != null && palette >= 0 && palette < images.length
                && images[palette] != null && images[palette][f] != null)
        {
            g.drawImage(images[palette][f], bx, by, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int old = g.getColor();
        g.setColor(colour(palette));
        g.drawRect(bx, by, w - 1, h - 1);
        g.setColor(old);
    }

    public void draw(Graphics g, int frame, int x, int y, int flags, int ox, int oy)
    {
        int b = frame * 4;
        int w = boxes[b + 2];
        int h = boxes[b + 3];
        int bx = (flags & 1) != 0 ? -boxes[b] - w : boxes[b];
        int by = (flags & 2) != 0 ? -boxes[b + 1] - h : boxes[b + 1];
        paintBox(g, frame, x + ox + bx, y + oy + by, w, h);
    }

    public void draw(Graphics g, int anim, int step, int x, int y, int flags, int ox, int oy)
    {
        int r = (animFrameOffsets[anim] + step) * 5;
        int dx = (flags & 1) != 0 ? -frameData[r + 2] : frameData[r + 2];
        int dy = (flags & 2) != 0 ? -frameData[r + 3] : frameData[r + 3];
        draw(g, frameData[r], x + dx, y + dy, flags ^ frameData[r + 4], ox, oy);
    }

    public void draw(Graphics g, int anim, int x, int y, int flags)
    {
        draw(g, anim, 0, x, y, flags, 0, 0);
    }

    public void getSpriteBounds(int[] rect, int frame, int x, int y, int flags, int ox, int oy)
    {
        int b = frame * 4;
        int w = boxes[b + 2];
        int h = boxes[b + 3];
        int bx = (flags & 1) != 0 ? -boxes[b] - w : boxes[b];
        int by = (flags & 2) != 0 ? -boxes[b + 1] - h : boxes[b + 1];
        rect[0] = x + ox + (bx << 8);
        rect[1] = y + oy + (by << 8);
        rect[2] = rect[0] + (w << 8);
        rect[3] = rect[1] + (h << 8);
    }

    public void getFrameBounds(int[] rect, int anim, int step, int x, int y, int flags, int ox, int oy)
    {
        int r = (animFrameOffsets[anim] + step) * 5;
        int dx = (flags & 1) != 0 ? -frameData[r + 2] : frameData[r + 2];
        int dy = (flags & 2) != 0 ? -frameData[r + 3] : frameData[r + 3];
        getSpriteBounds(rect, frameData[r], x + (dx << 8), y + (dy << 8), flags ^ frameData[r + 4], ox, oy);
    }

    public void getAnimBounds(int[] rect, int anim, int x, int y)
    {
        getFrameBounds(rect, anim, 0, x, y, 0, 0, 0);
    }

    public int getFrameCount(int anim)
    {
        return frameCounts[anim];
    }

    public int getFrameDuration(int anim, int step)
    {
        return frameData[(animFrameOffsets[anim] + step) * 5 + 1];
    }

    /** Width of char c; a line break is 0 wide. */
    private int charWidth(char c)
    {
        if (c == '\n')
            return 0;
        int i = c - firstChar;
        if (c != ' ' && i >= 0 && i < boxes.length >> 2)
            return boxes[i * 4 + 2];
        return offsets[0];
    }

    private int advance(char c)
    {
        return c == '\n' ? 0 : charWidth(c) + offsets[1];
    }

    private int width(String s, int from, int to)
    {
        int w = 0;
        for (int i = from; i < to && i < s.length(); i++)
            w += advance(s.charAt(i));
        return w;
    }

    public void measureText(String s)
    {
        if (measureStart >= 0)
            textWidth = width(s, measureStart, measureEnd);
        else
            textWidth = width(s, 0, s.length());
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawText(g, s, x, y, 0, anchor);
    }

    /**
     * Draws s in lines of at most w pixels (w <= 0: no wrapping), breaking at spaces and at '\n'.
     * The anchor places the block and aligns each line.
     */
    public void drawText(Graphics g, String s, int x, int y, int w, int anchor)
    {
        int n = s.length();
        int[] ls = new int[n + 1];
        int[] le = new int[n + 1];
        int lines = 0;
        int start = 0;
        int lw = 0;
        int space = -1;
        for (int i = 0; i < n; i++)
        {
            char c = s.charAt(i);
            if (c == '\n')
            {
                ls[lines] = start;
                le[lines++] = i;
                start = i + 1;
                lw = 0;
                space = -1;
                continue;
            }
            if (c == ' ')
                space = i;
            lw += advance(c);
            if (w > 0 && lw > w && i > start)
            {
                int end = space > start ? space : i;
                ls[lines] = start;
                le[lines++] = end;
                start = end == space ? space + 1 : i;
                lw = width(s, start, i + 1);
                space = -1;
            }
        }
        ls[lines] = start;
        le[lines++] = n;

        int step = metrics[0] + lineGap;
        int height = lines * step;
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0)
            top = y - height;
        else if ((anchor & Graphics.VCENTER) != 0)
            top = y - (height >> 1);
        int widest = 0;
        int colour = colour(palette);
        int old = g.getColor();
        for (int l = 0; l < lines; l++)
        {
            int lineWidth = width(s, ls[l], le[l]);
            if (lineWidth > widest)
                widest = lineWidth;
            int gx = x;
            if ((anchor & Graphics.HCENTER) != 0)
                gx = x - (lineWidth >> 1);
            else if ((anchor & Graphics.RIGHT) != 0)
                gx = x - lineWidth;
            int gy = top + l * step;
            if (l == 0)
            {
                cursorX = gx;
                cursorY = gy;
            }
            for (int i = ls[l]; i < le[l]; i++)
            {
                char c = s.charAt(i);
                int cw = charWidth(c);
                if (typeStart < 0 || (i >= typeStart && i < typeEnd))
                {
                    int f = c - firstChar;
                    if (c != ' ' && f >= 0 && f < boxes.length >> 2)
                        paintBox(g, f, gx, gy, cw, boxes[f * 4 + 3]);
                    else if (c != ' ' && cw > 0 && metrics[0] > 0)
                    {
                        g.setColor(colour);
                        g.drawRect(gx, gy, cw - 1, metrics[0] - 1);
                        g.setColor(old);
                    }
                    cursorX = gx + cw + offsets[1];
                    cursorY = gy;
                }
                gx += cw + offsets[1];
            }
        }
        textWidth = widest;
        lineHeight = height;
    }
}
