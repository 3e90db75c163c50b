package welsazo.nlt.com.welsazo.widget.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import welsazo.nlt.com.welsazo.controller.camera.OldCamera;

/**
 * Relative Layout, размеры которого при наличии контроллера камеры задаются им.
 *
 */
public class AspectRatioRelativeLayout extends RelativeLayout {

	public AspectRatioRelativeLayout(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public AspectRatioRelativeLayout(Context context) {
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
		// With a camera controller set, it rewrites the measure specs so the layout keeps the
		// camera's aspect ratio; without one the layout measures normally.
		if (cameraController != null) {
			cameraController.getMeasureSpec(measure_spec, widthSpec, heightSpec);
			super.onMeasure(measure_spec[0], measure_spec[1]);
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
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
