// Stand-in for the support RenderScript library (android.support.v8.renderscript), which is not
// served as a Maven artifact: a context object that the other stand-in classes take; the work is
// done in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private boolean mDestroyed;

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
        mDestroyed = true;
    }

    void validate() {
        if (mDestroyed) {
            throw new IllegalStateException("RenderScript destroyed");
        }
    }
}
