/*
 * A GLSurfaceView that acts as a play view by handing each call to a NativeGLRenderer created in
 * init. init must succeed before the other methods, since they call the renderer directly. Frames
 * are drawn only on request: render asks for a redraw when rendering is on, and otherwise has the
 * renderer decode without drawing.
 */
package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

public class BasicGLSurfaceView extends GLSurfaceView implements IPlayView {
	private NativeGLRenderer renderer = null;
	private boolean renderEnabled = true;
	
	public BasicGLSurfaceView(Context context) {
		super(context);
	}
	
	public BasicGLSurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public Renderer getRenderer() {
		return this.renderer;
	}
	
	@Override
	public boolean init(IViewListener listener) {
		// A null listener records error -4 and attaches no renderer.
		if(null == listener){
			AVErrorCenter.put(-4);
			return false;
		}
		
		renderer = new NativeGLRenderer(this);
		setRenderer(renderer);
		// Frames are drawn only when render() calls requestRender, not continuously.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		renderer.setViewListener(listener);
		
		return true;
	}
	
	@Override
	public void render() {
		if(renderEnabled){
			requestRender();
		} else {
			renderer.onlyDecode();
		}
	}
	
	@Override
	public void setPlayer(AVPlayer player) {
		renderer.setPlayer(player);
	}

	@Override
	public boolean stop() {
		renderer.stopRender();
		return true;
	}

	@Override
	public boolean snapPicture(String fileFullName, int layer) {
		return renderer.snapPicture(fileFullName, layer);
	}

	@Override
	public void enableRender(boolean enable) {
		this.renderEnabled = enable;
		this.renderer.enableRender(enable);
	}

	@Override
	public boolean start() {
		renderer.startRender();
		return true;
	}

	@Override
	public void uninit() {
		renderer.clear();
	}
}
