/*
 * Checks that HatView sets up its GLSurfaceView for OpenGL ES 2 with a HatRenderer, reading the
 * superclass's private fields by reflection. It also checks that layout attributes such as id and
 * visibility still reach the view.
 */
package com.evvotor.hat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HatViewTest {

  @Test
  public void hatViewDrawsThroughHatRendererOnGles2() {
    HatView view = new HatView(RuntimeEnvironment.getApplication());
    assertEquals(2, (int) ReflectionHelpers.getField(view, "mEGLContextClientVersion"));
    GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
    assertTrue(renderer instanceof HatRenderer);
    // The callbacks get a null GL10 and EGLConfig. This works because the renderer uses only the
    // static GLES20 calls and never its arguments.
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, 480, 800);
    renderer.onDrawFrame(null);
  }

  @Test
  public void hatViewKeepsItsLayoutAttributes() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.id, "@+id/imageButtonHat")
        .addAttribute(android.R.attr.visibility, "invisible")
        .build();
    HatView view = new HatView(RuntimeEnvironment.getApplication(), attrs);
    assertEquals(R.id.imageButtonHat, view.getId());
    assertEquals(View.INVISIBLE, view.getVisibility());
  }
}
