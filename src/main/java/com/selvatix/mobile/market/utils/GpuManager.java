/*
 * Reads the device GPU name by briefly attaching a 1x1 GLSurfaceView to a given root view. When
 * the GL surface is created, the renderer joins the GL renderer and vendor strings. It stores the
 * result in MobileUtils.gpuModel and in settings under "gpu_info". Then it removes the view again
 * on the UI thread.
 */
package com.selvatix.mobile.market.utils;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GpuManager {
    private GpuManager() {
    }

    private static GpuManager instance = new GpuManager();

    public static GpuManager getInstance() {
        return instance;
    }

    public void gpuView(ViewGroup rootView, Activity activity) {
        GLSurfaceView mGLView = new GLSurfaceView(activity);

        // Set the Renderer for drawing on the GLSurfaceView
        mGLView.setRenderer(new ClearRenderer(activity,rootView,mGLView));

        // One pixel, pinned to the parent's bottom; -1 is RelativeLayout's value for true.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(1, 1);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        rootView.addView(mGLView, rl);
    }

    private class ClearRenderer implements GLSurfaceView.Renderer {
        Random aleatorio = new Random();
        Activity activity;
        ViewGroup rootView;
        GLSurfaceView mGLView;

        public ClearRenderer(Activity activity,ViewGroup rootView,GLSurfaceView mGLView) {
            this.activity = activity;
            this.rootView = rootView;
            this.mGLView = mGLView;
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            // Random clear color, drawn by onDrawFrame only while the view is still attached.
            float r = aleatorio.nextFloat();
            float g = aleatorio.nextFloat();
            float b = aleatorio.nextFloat();

            gl.glClearColor(r, g, b, 1.0f);

            // Joined as renderer string, then "@", then vendor string.
            String gpu_model = gl.glGetString(GL10.GL_RENDERER) + "@" + gl.glGetString(GL10.GL_VENDOR);
            MobileUtils.gpuModel = gpu_model;
            SettingSharedPreferences.getInstance().setString("gpu_info", gpu_model);
            LogUtil.d("gpu " + gpu_model);
            // onSurfaceCreated runs on the GL thread, and views may only be changed on the UI
            // thread, hence the post.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rootView.removeView(mGLView);
                }
            });
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
    }
}
