// Stand-in for the support RenderScript library (android.support.v8.renderscript), which is not
// served: a Gaussian blur done in Java, one pass across and one down, each channel apart.
package android.support.v8.renderscript;

/**
 * Blurs in plain Java rather than with RenderScript: forEach runs a Gaussian across each row into
 * a scratch array, then down each column into the output, clamping reads at the edges.
 */
public class ScriptIntrinsicBlur {
    private float mRadius = 5f;
    private Allocation mInput;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        rs.validate();
        // Only 4-byte elements pass here; the library's blur also accepts single-byte U8 elements.
        if (e.mBytesPerPixel != 4) {
            throw new IllegalArgumentException("Unsupported element");
        }
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        mRadius = radius;
    }

    public void setInput(Allocation in) {
        mInput = in;
    }

    public void forEach(Allocation out) {
        if (mInput == null || out.mWidth != mInput.mWidth || out.mHeight != mInput.mHeight) {
            throw new IllegalArgumentException("input and output must match");
        }
        int r = (int) Math.ceil(mRadius);
        float[] kernel = kernel(r, mRadius / 2.5f + 0.5f);
        int w = mInput.mWidth, h = mInput.mHeight;
        int[] tmp = new int[w * h];
        pass(mInput.mPixels, tmp, w, h, kernel, r, 1, w);
        pass(tmp, out.mPixels, h, w, kernel, r, w, 1);
    }

    private static float[] kernel(int r, float sigma) {
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        return k;
    }

    /** Blurs along lines of length len (step apart), lines lineStep apart; edges are clamped. */
    private static void pass(int[] src, int[] dst, int len, int lines, float[] k, int r,
            int step, int lineStep) {
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int j = -r; j <= r; j++) {
                    int p = src[base + Math.min(len - 1, Math.max(0, i + j)) * step];
                    float f = k[j + r];
                    a += f * (p >>> 24);
                    red += f * ((p >> 16) & 0xff);
                    g += f * ((p >> 8) & 0xff);
                    b += f * (p & 0xff);
                }
                dst[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16)
                        | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
