/*
 * Holds one change entry for a layer: an index, the layer name, and the feature before and after
 * the change. It converts the entry to and from bytes laid out as an int index, a short name
 * length followed by the UTF-8 name, then for the old and then the new feature an int byte length
 * followed by that many bytes. A length of 0 means the feature is absent.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

final class FeatureRecord { 
	int index;
	String layerName;
	IFeature oldFeature;
	IFeature newFeature;
	
	FeatureRecord(NodeTracker tracker, int index, String layerName, IFeature oldFeature, IFeature newFeature) {
		this.index = index;
		this.layerName = layerName;
		this.oldFeature = oldFeature;
		this.newFeature = newFeature;
	}
	
	/*把binary转换成矢量要素 */
	int readFrom(byte[] bin, int start) {
		// Reads the layout from bin at start using little-endian values and returns the number of
		// bytes consumed, so a caller can step through packed records. Each feature is skipped by
		// its stored length, not by what fromBinary reads.
		int index = start;
		this.index = Converter.bytesToIntLittleEndian(bin, index);
		index += 4;
		short len = Converter.bytesToShortLittleEndian(bin, index);
		index += 2;
		try {
			layerName = new String(bin, index, len, "utf-8");
			index += len;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Both features are cleared first so a reused record does not keep a feature from an
		// earlier read when the stored length is 0.
		oldFeature = null;
		int featureLen = Converter.bytesToIntLittleEndian(bin, index);
		index += 4;
		if(featureLen > 0) {
			// The feature is built empty and then filled from the bytes at index.
			oldFeature = new Feature(null, null);
			((Feature)oldFeature).fromBinary(bin, index);
			index += featureLen;
		}
		newFeature = null;
		featureLen = Converter.bytesToIntLittleEndian(bin, index);
		index += 4;
		if(featureLen > 0) {
			newFeature = new Feature(null, null);
			((Feature)newFeature).fromBinary(bin, index);
			index += featureLen;
		}
		
		return index-start;
	}
	
	/*把要素序列化到二进制数据中 */
	byte[] toBytes() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(Converter.intToBytes(index));
			
			byte[] bin = layerName.getBytes("utf-8");
			out.write(Converter.shortToBytes((short) bin.length));
			out.write(bin);
			
			/*要素为空时只写入长度0*/
			if(oldFeature == null) {
				bin = Converter.intToBytes(0);
			} else {
				bin = oldFeature.toBinary();
				out.write(Converter.intToBytes(bin.length));
			}
			out.write(bin);
			
			if(newFeature == null) {
				bin = Converter.intToBytes(0);
			} else {
				bin = newFeature.toBinary();
				out.write(Converter.intToBytes(bin.length));
			}
			out.write(bin);
		
			// The result is null only if a write throws.
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String toString() {
		return String.valueOf(index) + ",layerName=" + layerName + 
				",oldFID=" + ((oldFeature != null) ? oldFeature.getOid() : "null") + 
				",newFID" + ((newFeature != null) ? newFeature.getOid() : "null");
	}
}
