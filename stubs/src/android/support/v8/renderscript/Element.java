// Stand-in for the support RenderScript library (android.support.v8.renderscript), which is not
// served: only the 8-bit RGBA element that PhotoBackground asks for.
package android.support.v8.renderscript;

public class Element {
    final int mBytesPerPixel;

    private Element(int bytesPerPixel) {
        mBytesPerPixel = bytesPerPixel;
    }

    public static Element U8_4(RenderScript rs) {
        rs.validate();
        return new Element(4);
    }
}
