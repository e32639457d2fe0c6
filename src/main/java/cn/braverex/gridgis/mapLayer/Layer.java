package cn.braverex.gridgis.mapLayer;

public abstract class Layer implements ILayer {
	protected String name;
	/** the zoom range in which a layer that checks it is drawn */
	protected float minimumScale;
	protected float maximumScale;
	protected boolean visible;

	public Layer(String name, float minScale, float maxScale, boolean visible, boolean editable) {
		this.name = name;
		this.minimumScale = minScale;
		this.maximumScale = maxScale;
		this.visible = visible;
	}

	public boolean getVisible() {
		return visible;
	}

	public void finalDraw() {
	}
}
