/*
 * Turns inventory text made of blank-line-separated blocks of key=value lines into software items,
 * then splits them into patches and other software. The constructor does all the work. parseApps
 * cuts the text into one Properties per block, and createSoftwares maps four of its keys onto
 * Software and SoftwareItem bean properties through assignProperties, with getValue converting
 * each string to the setter's parameter type.
 */
package com.allarel.server;

import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Software;
import com.allarel.inventory.SoftwareItem;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SoftwareParser {
	static Log _logger = LogFactory.getLog(HardwareParserLinux.class);
	/**
	 * Both lists are filled once by parse, and the getters return these same lists, not copies.
	 */
	private List<SoftwareItem> _softwares = new ArrayList<SoftwareItem>();	
	private List<SoftwareItem> _patches = new ArrayList<SoftwareItem>();	

	public SoftwareParser(String text) throws Exception{
		this.parse(text);
	}
			
	private void parse(String text) throws Exception {
	    List<SoftwareItem> items = createSoftwares(text);
	    if (items == null) {
	    	items = createSoftwares(text);
	    }
	    // Names containing "KB" in any case, e.g. "Update (KB123)", are filed as patches; items without a name as software.
	    for (SoftwareItem item : items) {
	    	if (item.getSoftware().getName() != null && item.getSoftware().getName().toUpperCase().indexOf("KB") >= 0) {
	    		_patches.add(item);
	    	} else {
	    		_softwares.add(item);
	    	}
	    }
	}

	public List<SoftwareItem> getSoftwares() throws Exception{
		return _softwares;
	}	

	public List<SoftwareItem> getPatches() throws Exception{
		return _patches;
	}	

	/**
	 * @return list of software installed in the customer. 
	 */
	@SuppressWarnings("unchecked")
	public List<SoftwareItem> createSoftwares(String text) throws Exception{
		List<Properties> apps = parseApps(text);
		System.out.println("#############apps.length:" + apps.size());

		List<SoftwareItem> list = new ArrayList<SoftwareItem>();
		// Maps bean property name to input key, so for example the Publisher value goes to the
		// manufacturer property.
		Map<String, String> propsList = new HashMap<String, String>();
		propsList.put("name", "DisplayName");
		propsList.put("version", "Version");
		propsList.put("installDate", "InstallDate");
		propsList.put("manufacturer", "Publisher");
		
		for (Properties p : apps) {
			try {
				Software sw = new Software();
				sw = (Software) assignProperties(sw, p, propsList);
				CustomerSoftwareInfo csw = new CustomerSoftwareInfo();
				csw.setSoftware(sw);
				SoftwareItem item = new SoftwareItem();
				item.setCustomerSoftwareInfo(csw);
				// The same mapping is applied again to the item, filling whichever of these
				// properties it has a setter for.
				item = (SoftwareItem) assignProperties(item, p, propsList);
				if(!list.contains(item)) {
					list.add(item);
				}
			} catch (Exception e) {
				_logger.error("", e);
			}
		}
		return list;
	}


	private static List<Properties> parseApps(String text) {
		String lineSeparator = "\n";
		int lineEndAt = -1;
		String paraSeparator = "=";
		int paraEndAt = -1;
		Properties p = null;
		String line = null;
		List<Properties> apps = new ArrayList<Properties>();
		String curKey = null;
		String curValue = null;
		// Each pass cuts off one line at a newline, so a last line with no newline after it is not
		// read.
		while ((lineEndAt = text.indexOf(lineSeparator)) >= 0) {
			// Trimming also strips a trailing carriage return, so CRLF text splits the same way.
			line = text.substring(0, lineEndAt).trim();
			// A blank line ends the current block; a block with no key=value lines is not kept.
			if (line.length() == 0) {
				if (p != null) {
					if (p.size() > 0) {
						apps.add(p);
					}
				}
				p = null;
			} else {
				paraEndAt = line.indexOf(paraSeparator);
				// Splits at the first "=": "DisplayName=A=B" gives key DisplayName and value
				// "A=B". Lines with no "=" or starting with one are ignored, and key and value are
				// not trimmed.
				if (paraEndAt > 0) {
					curKey = line.substring(0, paraEndAt);
					curValue = line.substring(paraEndAt + 1);
					if (p == null) {
						p = new Properties();
					}
					// A repeated key within a block keeps its last value.
					p.setProperty(curKey, curValue);
				}
			}
			
			text = text.substring(lineEndAt + 1);
		}
		
		// Keeps the final block when the text does not end with a blank line.
		if (p != null) {
			if (p.size() > 0) {
				apps.add(p);
			}
		}
		
		return apps;
	}

	public InventoryObject assignProperties(InventoryObject obj, Map<?, ?> properties, Map<String, String> propsList) throws Exception {
        BeanInfo objInfo = Introspector.getBeanInfo(obj.getClass());
        for (PropertyDescriptor pds : objInfo.getPropertyDescriptors()) {
            // Skips indexed-only properties, read-only ones, ones not in propsList and ones whose
            // value is missing or empty, so those fields keep their current values.
            if (pds.getPropertyType() == null) {
                continue;
            }
            Method m = pds.getWriteMethod();
            if (m == null) {
            	continue;
            }
            
            String pKey = propsList.get(pds.getName());
            if (pKey == null) {
            	continue;
            }
            
            String propValue = (String) properties.get(pKey);
            if (propValue == null || propValue.length() == 0) {
            	continue;
            }

            Class<?>[] cs = m.getParameterTypes();
            try {
            	// A setter takes one argument, and its declared type decides the conversion in
            	// getValue.
            	Object pV = getValue(cs[0], propValue);
            	m.invoke(obj, pV);
            } catch (ParseException e) {
            	_logger.error("", e);
            }
        }
        return obj;
	}

    @SuppressWarnings("unchecked" )
	private Object getValue(Class key, String value) throws ParseException {
        if (key == Integer.TYPE) { 
        	return Integer.valueOf(value); 
        }
        if (key == Long.TYPE) { 
        	return Long.valueOf(value); 
        }
        if (key == Boolean.TYPE) { 
        	// Yields true only for "true" in any case; anything else gives false.
        	return Boolean.valueOf(value); 
        }
        // Tries the eight-digit yyyyMMdd form first, then the default-locale SimpleDateFormat
        // pattern; if both fail, null is returned and passed to the setter.
        if (key == Date.class) {
        	try {
				return new SimpleDateFormat("yyyyMMdd").parse(value);
			} catch (ParseException e) {
			}
        	
        	try {
				return new SimpleDateFormat().parse(value);
			} catch (ParseException e1) {
			}
        	return null;
        }
        return value;
	}
}
