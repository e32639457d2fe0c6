/*
 * Marker symbol drawn from an SVG image: draw passes this symbol and the point geometry to the
 * display, which can take the image from getPicture or a colour-inverted copy from
 * getReversePicture. setAngle and setRate re-run SVGImage.transform, each keeping the other
 * setting, so angle and scale are held in the image. createFromLib finds images in a lib folder
 * beside the data dictionary.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.SVGImage;

public class SVGMarkerSymbol extends MarkerSymbol implements IPictureMarkerSymbol
{
	private SVGImage svgImage;
	private Image reversePicture;

	public SVGMarkerSymbol(SVGImage image)
	{
		super(0,0,0,0,0);
		this.svgImage = image;
		// The marker size is the image width.
		this.size = image.getWidth();
		this.reversePicture = null;
	}

	public static SVGMarkerSymbol createFromLib(String path, float rateX, float rateY, float angle, int color, int screenColor)
	{
		String dicPath = DataProvider.getDataProvider().getDicPath();
		// Example: dictionary path "/data/map/dic.db" gives "/data/map/lib/" plus path; a path
		// with no '/' gives just "lib/" plus path.
		dicPath = dicPath.substring(0, dicPath.lastIndexOf('/') + 1);
		path = dicPath+"lib/"+path;
		return new SVGMarkerSymbol(new SVGImage(path,rateX,rateY,angle,color,screenColor));
	}

	public final void draw(IDisplay display, IGeometry geometry)
	{
		display.DrawImagePoint(geometry, this);
	}

	public Image getPicture()
	{
		return svgImage;
	}

	public Image getReversePicture()
	{
		// Built once and cached, so its pixels reflect the image at the first call, while angle
		// and rate are copied on each call when non-zero.
		if (this.reversePicture == null)
		{
			int width = this.svgImage.getWidth();
			int height = this.svgImage.getHeight();
			int[] pixels = new int[width * height];
			this.svgImage.getRGB(pixels, 0, width, 0, 0, width, height);
			byte[] argb = new byte[4];
			// keep alpha, invert the colour channels
			for (int k = 0; k < pixels.length; k++)
			{
				argb[0] = ((byte)(pixels[k] >> 24));
				// The signed byte arithmetic still inverts: red 200 is byte -56, 255 minus -56 is
				// 311, and casting to byte gives 55.
				argb[1] = ((byte)(255 - (byte)(pixels[k] >> 16)));
				argb[2] = ((byte)(255 - (byte)(pixels[k] >> 8)));
				argb[3] = ((byte)(255 - (byte)pixels[k]));
				pixels[k] = Converter.bytesToInt(argb, true);
			}
			this.reversePicture = Image.createRGBImage(pixels, width, height, true);
		}
		if (this.svgImage.getAngle() != 0.0F)
			this.reversePicture.setAngle(this.svgImage.getAngle());
		if (this.svgImage.getRate() != 0)
			this.reversePicture.setRate(this.svgImage.getRate());
		return this.reversePicture;
	}

	public SVGImage getSVGImage()
	{
		return this.svgImage;
	}

	public final void setAngle(float angle)
	{
		// The image is transformed with the negated angle while its rates are kept.
		svgImage.transform(svgImage.getRateX(), svgImage.getRateY(), -angle);
		super.setAngle(angle);
	}

	public void setSize(float size)
	{
	}

	public void setPicture(Image image)
	{
		// Images that are not SVGImage are ignored.
		if(image instanceof SVGImage)
		{
			this.svgImage = (SVGImage)image;
		}
	}

	public void setRate(float rate)
	{
		// The same rate is used on both axes, and the current angle is kept.
		svgImage.transform(rate, rate, svgImage.getAngle());
	}
}
