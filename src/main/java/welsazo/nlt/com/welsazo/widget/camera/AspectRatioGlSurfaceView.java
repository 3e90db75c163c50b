package welsazo.nlt.com.welsazo.widget.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import welsazo.nlt.com.welsazo.controller.camera.OldCamera;

/**
 * Surface View, размеры которой при наличии контроллера камеры задаются им.
 *
 */
public class AspectRatioGlSurfaceView extends GLSurfaceView {

	public AspectRatioGlSurfaceView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public AspectRatioGlSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Reused output buffer for the two specs, so each measure pass allocates nothing.
	 */
	private int[] measure_spec = new int[2];
	private OldCamera cameraController; 

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// With a camera controller set, it rewrites the measure specs so the view keeps the
		// camera's aspect ratio; without one the view measures normally.
		if (cameraController != null) {
			cameraController.getMeasureSpec(measure_spec, widthSpec, heightSpec);
			super.onMeasure(measure_spec[0], measure_spec[1]);
		} else
			super.onMeasure(widthSpec, heightSpec);
	}

	/**
	 * Устанавливет контроллер камеры.
	 * <p>
	 * Контроллер камеры задаёт размеры при измерении.
	 * </p>
	 * @param controller контроллер камеры.
	 */
	public void setCameraController(OldCamera controller) {
		this.cameraController = controller;
	}
}
