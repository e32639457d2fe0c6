package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.Image;

public interface IPictureMarkerSymbol extends IMarkerSymbol {
	Image getPicture();

	/**
	 * The picture with its colours inverted, for blinking.
	 */
	Image getReversePicture();

	/**
	 * Scale of the picture.
	 */
	void setRate(float rate);
}
