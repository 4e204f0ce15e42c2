/*
 * GLSurfaceView whose constructors all request an OpenGL ES 2.0 context and then attach a
 * HatRenderer, since GLSurfaceView needs the context version set before setRenderer.
 */
package com.evvotor.hat;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class HatView extends GLSurfaceView {
  private HatRenderer mRenderer;

  public HatView(Context context) {
    super(context);
    initRenderer();
  }

  public HatView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initRenderer();
  }

  public HatView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    initRenderer();
  }

  private void initRenderer() {
    setEGLContextClientVersion(2);
    mRenderer = new HatRenderer();
    setRenderer(mRenderer);
  }
}
