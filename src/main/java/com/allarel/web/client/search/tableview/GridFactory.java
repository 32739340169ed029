/*
 * Turns inventory search results into GXT grid widgets. A list of inventory objects is first
 * wrapped, one row model per object, into a ListStore by getSearchTableModelByInventoryObject.
 * makeGrid then maps a table name to one of the layout builders, and each builder assembles its
 * ColumnConfig list and hands it, with the store, to getGrid. All members are static and no state
 * is shared between calls, so every call builds fresh column configs and a fresh grid. Column
 * headers come either from AppGlobal.getConstants() or from literal strings, and every width is a
 * fixed pixel count set per layout.
 */
package com.allarel.web.client.search.tableview;

import com.allarel.inventory.BIOS;
import com.allarel.inventory.CDRom;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.ComputerBySoftware;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Device;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Keyboard;
import com.allarel.inventory.Monitor;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.PointingDevice;
import com.allarel.inventory.Processor;
import com.allarel.inventory.SerialPort;
import com.allarel.inventory.Sound;
import com.allarel.inventory.USBController;
import com.allarel.inventory.USBHub;
import com.allarel.inventory.Video;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.inventory.model.ComputerBySoftwareModel;
import com.allarel.web.client.inventory.model.DeviceModel;
import com.allarel.web.client.inventory.model.HardwareModel;
import com.allarel.web.client.inventory.model.SoftwareModel;
import com.allarel.web.client.search.tablemodel.BiosModel;
import com.allarel.web.client.search.tablemodel.CDRomModel;
import com.allarel.web.client.search.tablemodel.ComputerModel;
import com.allarel.web.client.search.tablemodel.HardDiskModel;
import com.allarel.web.client.search.tablemodel.KeyboardModel;
import com.allarel.web.client.search.tablemodel.MonitorModel;
import com.allarel.web.client.search.tablemodel.MotherboardModel;
import com.allarel.web.client.search.tablemodel.NetworkAdapterModel;
import com.allarel.web.client.search.tablemodel.PointingDeviceModel;
import com.allarel.web.client.search.tablemodel.ProcessorModel;
import com.allarel.web.client.search.tablemodel.SerialPortModel;
import com.allarel.web.client.search.tablemodel.SoundModel;
import com.allarel.web.client.search.tablemodel.USBControllerModel;
import com.allarel.web.client.search.tablemodel.USBHubModel;
import com.allarel.web.client.search.tablemodel.VideoModel;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds GXT grids for search results, with one column layout per inventory table name. Every
 * layout starts with a row-number column. Each ColumnConfig id names the model property that
 * column reads, so an id must match the key the matching table model stores.
 */
public class GridFactory {

	/**
	 * Wraps each object in its search table model, keeping list order, then picks the layout by
	 * table name. An empty list yields a grid with no rows. A null list throws
	 * NullPointerException in the loop.
	 */
	public static Grid makeGrid(String table, List<InventoryObject> list) {

		// The store is filled before a layout is chosen, so each row's model type depends only on
		// the object's class, while the columns depend only on table; nothing here checks that the
		// two agree.
		final ListStore store = new ListStore();
		for (InventoryObject o : list) {
			// An object that matches no branch yields a null model, and that null is passed to add
			// as it is.
			store.add(getSearchTableModelByInventoryObject(o));
		}
		// Delegates to the store overload, so this method also returns null when the table name is
		// unknown.
		return makeGrid(table, store);
	}

	/**
	 * Table names are compared case-sensitively, except BIOS, which matches in any case.
	 * "computer" is lowercase while the others are uppercase. A null or unknown name falls through
	 * every branch and returns null, so a caller that adds the result to a container has to handle
	 * null.
	 */
	public static Grid makeGrid(String table, ListStore store) {

		// Each branch passes the same store on unchanged; the only work done here is picking the
		// builder. For example, "Bios" or "bios" reaches makeBIOSGrid, while "Computer" or
		// "PROCESSOR" (without the S) matches nothing.
		if ("computer".equals(table)) {
			return makeComputersGrid(store);
		} else if ("MOTHERBOARD".equals(table)) {
			return makeMotherboardGrid(store);
		} else if ("PROCESSORS".equals(table)) {
			return makeProcessorGrid(store);
		} else if ("BIOS".equalsIgnoreCase(table)) {
			return makeBIOSGrid(store);
		} else if ("MONITOR".equals(table)) {
			return makeMonitorGrid(store);
		} else if ("HARDDISK".equals(table)) {
			return makeHardDiskGrid(store);
		} else if ("CD_ROM".equals(table)) {
			return makeCDRomGrid(store);
		} else if ("POINTING_DEVICE".equals(table)) {
			return makePointingDeviceGrid(store);
		} else if ("SOUND".equals(table)) {
			return makeSoundGrid(store);
		} else if ("USB_CONTROLLERS".equals(table)) {
			return makeUSBControllerGrid(store);
		} else if ("NETWORK_ADAPTER".equals(table)) {
			return makeNetworkAdapterGrid(store);
		} else if ("VIDEO".equals(table)) {
			return makeVideoGrid(store);
		} else if ("KEYBOARD".equals(table)) {
			return makeKeyboardGrid(store);
		} else if ("USB_HUBS".equals(table)) {
			return makeUSBHubsGrid(store);
		} else if ("SERIAL_PORT".equals(table)) {
			return makeSerialPortGrid(store);
		}
		// A null table also lands here without throwing, because every equals and equalsIgnoreCase
		// call in this chain is made on the literal, not on table.
		return null;
	}

	/**
	 * Every grid is built here, so each one gets striped rows. A setting meant for all tables
	 * belongs here rather than in a single make method.
	 */
	private static Grid getGrid(ListStore store, ColumnModel cm) {
		// The store and column model are passed in as given, so the grid shows the ListStore the
		// caller built, with the columns the builder assembled.
		Grid grid = new Grid(store, cm);
		grid.setStripeRows(true);
		return grid;
	}

	/**
	 * Checks run top to bottom and the first match wins, so an object that fits several branches
	 * gets the earliest one. The Device and Component branches catch only objects that none of the
	 * concrete types above matched. Moving them up changes the result for any concrete type that
	 * is also a Device or Component. A null or unlisted object returns null.
	 */
	public static BaseModel getSearchTableModelByInventoryObject(
			InventoryObject o) {

		// Computer is tested before any component class. The search table models receive the
		// object as an InventoryObject, while the generic models further down receive it cast to
		// their own type.
		if (o instanceof Computer) {
			return new ComputerModel(o);
		} else if (o instanceof BIOS) {
			return new BiosModel(o);
		} else if (o instanceof CDRom) {
			return new CDRomModel(o);
		} else if (o instanceof HardDisk) {
			return new HardDiskModel(o);
		} else if (o instanceof Keyboard) {
			return new KeyboardModel(o);
		} else if (o instanceof Monitor) {
			return new MonitorModel(o);
		} else if (o instanceof Motherboard) {
			return new MotherboardModel(o);
		} else if (o instanceof NetworkAdapter) {
			return new NetworkAdapterModel(o);
		} else if (o instanceof PointingDevice) {
			return new PointingDeviceModel(o);
		} else if (o instanceof Processor) {
			return new ProcessorModel(o);
		} else if (o instanceof SerialPort) {
			return new SerialPortModel(o);
		} else if (o instanceof Sound) {
			return new SoundModel(o);
		} else if (o instanceof USBController) {
			return new USBControllerModel(o);
		} else if (o instanceof USBHub) {
			return new USBHubModel(o);
		} else if (o instanceof Video) {
			return new VideoModel(o);
		} else if (o instanceof Device) {
			return new DeviceModel((Device) o);
		} else if (o instanceof Component) {
			return new HardwareModel((Component) o);
		} else if (o instanceof CustomerSoftwareInfo) {
			return new SoftwareModel((CustomerSoftwareInfo) o);
		} else if (o instanceof ComputerBySoftware) {
			return new ComputerBySoftwareModel((ComputerBySoftware) o);
		}
		// A null argument fails every instanceof test and also ends up here.
		return null;

	}

	/**
	 * Column order in this list is display order. Apart from the row numberer, widths are fixed
	 * pixels: 200 for name and 120 for each of the other five, 800 in total.
	 */
	private static List<ColumnConfig> getComputerColumnConfig() {

		// A new list is built on each call, so changes made for the computers grid cannot leak
		// into another grid.
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		// The row numberer is added first so that it is the leftmost column.
		configs.add(new RowNumberer());
		// Reusing the column variable is harmless: each step creates a new ColumnConfig, and the
		// list keeps the earlier ones.
		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("domain", AppGlobal.getConstants().domain(),
				120);
		configs.add(column);

		column = new ColumnConfig("memory", AppGlobal.getConstants().memory(),
				120);
		configs.add(column);

		column = new ColumnConfig("model", AppGlobal.getConstants().model(),
				120);
		configs.add(column);
		column = new ColumnConfig("type", AppGlobal.getConstants().type(), 120);
		configs.add(column);

		// This id has to stay "manufacturer", because makeComputersGrid expands the column by that
		// id.
		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 120);
		configs.add(column);

		return configs;
	}

	public static Grid makeComputersGrid(ListStore store) {

		// Unlike the component builders, the computers layout comes from a separate helper; this
		// method only adds the expand setting.
		List<ColumnConfig> configs = getComputerColumnConfig();
		// Striping comes from getGrid; the column model is complete before the expand setting
		// below is applied.
		Grid grid = getGrid(store, new ColumnModel(configs));
		// This must name a column id present in getComputerColumnConfig. Name, domain, memory,
		// model and type keep their 680 pixels, and manufacturer stretches to take the rest of the
		// grid width. Only the computers grid sets an expanding column.
		grid.setAutoExpandColumn("manufacturer");
		return grid;
	}

	/**
	 * The network adapter layout has eleven data columns whose fixed widths add up to 1255 pixels:
	 * 200+100+100+95+100+100+100+80+80+200+100.
	 */
	private static Grid makeNetworkAdapterGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		// The computer column is 100 pixels here, where most component layouts give it 160.
		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 100);
		configs.add(column);

		// These headers are fixed literal text rather than AppGlobal constants, so they read the
		// same in every locale.
		column = new ColumnConfig("defaultGateWay", "DefaultGateWay", 100);
		configs.add(column);

		column = new ColumnConfig("dhcpLeaseExpires", "DHCPLeaseExpires", 95);
		configs.add(column);

		column = new ColumnConfig("dhcpLeaseObtained", "DHCPLeaseObtained", 100);
		configs.add(column);

		column = new ColumnConfig("dhcpServer", "DHCPServer", 100);
		configs.add(column);

		column = new ColumnConfig("dnsDomain", "DNSDomain", 100);
		configs.add(column);

		column = new ColumnConfig("dnsHostname", "DNSHostname", 80);
		configs.add(column);

		// Only this layout has a MAC column, and its header is localized, unlike the literal
		// headers just above it.
		column = new ColumnConfig("mac", AppGlobal.getConstants().mac(), 80);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 200);
		configs.add(column);

		// Count closes every component layout except the serial port one. The computers grid has
		// no count column.
		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Fixed data widths add up to 740 pixels: 320 for name, 160 for computer, 60 for status, and
	 * 100 each for manufacturer and count. The name column here is wider than in any other layout.
	 */
	private static Grid makeUSBControllerGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 320);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		// Status gets 60 pixels here, narrower than the 100 used by every other layout that shows
		// it.
		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				60);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 100);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Sound and hard disk share the same five data columns and widths, 200+160+100+100+100 = 660
	 * pixels. They are built separately, so a change to one does not carry over to the other.
	 */
	private static Grid makeSoundGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 100);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Three literal-header columns, for interface, buttons and pointing type, sit between computer
	 * and status. Data widths total 200+160+6×100 = 960 pixels.
	 */
	private static Grid makePointingDeviceGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("deviceInterface", "DeviceInterface", 100);
		configs.add(column);

		column = new ColumnConfig("numberOfButtons", "NumberOfButtons", 100);
		configs.add(column);

		column = new ColumnConfig("pointingType", "PointingType", 100);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 100);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Has the same ids, headers and widths as the keyboard layout: name, computer, status,
	 * description, manufacturer at 260 and count, 920 pixels in all.
	 */
	private static Grid makeCDRomGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("description", AppGlobal.getConstants()
				.description(), 100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 260);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Has the same columns and widths as the sound layout, and every header here comes from
	 * AppGlobal constants.
	 */
	private static Grid makeHardDiskGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 100);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * makeGrid reaches this method for the table name "MONITOR".
	 */
	private static Grid makeMonitorGrid(ListStore store) {

		// Data widths total 200+160+100+180+50+50+180+100 = 1020 pixels; height and width are the
		// narrowest columns at 50 each.
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);

		configs.add(column);
		// The type column here is 180 pixels, while the computers layout gives its type column 120
		// and the processor layout 50; each layout keeps its own width for the same id.
		column = new ColumnConfig("type", AppGlobal.getConstants().type(), 180);
		configs.add(column);

		column = new ColumnConfig("height", AppGlobal.getConstants().height(),
				50);
		configs.add(column);

		column = new ColumnConfig("width", AppGlobal.getConstants().width(), 50);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 180);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Data widths total 200+160+100+200+100+100+200+100 = 1160 pixels. Version and manufacturer
	 * get 200 each.
	 */
	private static Grid makeBIOSGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("version", AppGlobal.getConstants()
				.version(), 200);
		configs.add(column);

		// No renderer is set on either date column, so any date formatting has to come from the
		// row model or from a renderer added to this config.
		column = new ColumnConfig("releaseDate", "ReleaseDate", 100);
		configs.add(column);

		column = new ColumnConfig("installDate", "InstallDate", 100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 200);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Eleven data columns, the same count as the network adapter and video layouts, totalling
	 * 200+160+200+50+100+100+50+100+50+100+100 = 1210 pixels. Family, speed and type get only 50
	 * each.
	 */
	private static Grid makeProcessorGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("description", AppGlobal.getConstants()
				.description(), 200);
		configs.add(column);

		column = new ColumnConfig("family", AppGlobal.getConstants().family(),
				50);
		configs.add(column);

		column = new ColumnConfig("socketDesignation", "SocketDesignation", 100);
		configs.add(column);

		column = new ColumnConfig("version", AppGlobal.getConstants()
				.version(), 100);
		configs.add(column);

		// Speed uses a literal header with no unit, so whatever the row model stores under "speed"
		// is shown as it is.
		column = new ColumnConfig("speed", "Speed", 50);
		configs.add(column);

		// The id keeps its spelling exactly as written, because it must equal the property key the
		// processor row model uses. Renaming only the id or only the header breaks that match.
		column = new ColumnConfig("setpping", "Setpping", 100);
		configs.add(column);

		column = new ColumnConfig("type", AppGlobal.getConstants().type(), 50);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 100);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);
		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Seven data columns totalling 200+160+100+200+200+100+100 = 1060 pixels. SerialNumber and
	 * version get 200 each.
	 */
	private static Grid makeMotherboardGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("product", AppGlobal.getConstants().product(),
				100);
		configs.add(column);

		// Like the other literal headers, SerialNumber reads the same in every locale, while its
		// neighbours are localized.
		column = new ColumnConfig("serialNumber", "SerialNumber", 200);
		configs.add(column);

		column = new ColumnConfig("version", AppGlobal.getConstants()
				.version(), 200);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 100);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);
		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * The widest layout in this class: data widths add up to
	 * 200+160+100+260+100+120+160+120+120+100+100 = 1540 pixels.
	 */
	private static Grid makeVideoGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 260);
		configs.add(column);

		// In the video layout, manufacturer comes before the video-specific columns and count
		// stays last.
		column = new ColumnConfig("driverVersion", "DriverVersion", 100);
		configs.add(column);

		// AdapterRam is shown as stored; no renderer here converts it into a readable size.
		column = new ColumnConfig("adapterRam", "AdapterRam", 120);
		configs.add(column);

		column = new ColumnConfig("adapterCompatibility",
				"AdapterCompatibility", 160);
		configs.add(column);

		column = new ColumnConfig("horizontalResolution",
				"HorizontalResolution", 120);
		configs.add(column);

		column = new ColumnConfig("verticalResolution", "VerticalResolution",
				120);
		configs.add(column);

		// Reuses the installDate id and literal header from the BIOS layout, and each layout reads
		// that key from its own row model.
		column = new ColumnConfig("installDate", "InstallDate", 100);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Identical in ids, headers and widths to the CD-ROM layout. Because the two are built
	 * separately, editing one leaves the other unchanged.
	 */
	private static Grid makeKeyboardGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("description", AppGlobal.getConstants()
				.description(), 100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 260);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Five data columns totalling 820 pixels, exactly the first five columns of the serial port
	 * layout.
	 */
	private static Grid makeUSBHubsGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 260);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		return getGrid(store, new ColumnModel(configs));
	}

	/**
	 * Data widths total 200+160+100+260+100+100+30 = 950 pixels.
	 */
	private static Grid makeSerialPortGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		ColumnConfig column = new ColumnConfig("name", AppGlobal
				.getConstants().name(), 200);
		configs.add(column);

		column = new ColumnConfig("computerName", AppGlobal.getConstants()
				.computer(), 160);
		configs.add(column);

		column = new ColumnConfig("status", AppGlobal.getConstants().status(),
				100);
		configs.add(column);

		column = new ColumnConfig("manufacturer", AppGlobal.getConstants()
				.manufacturer(), 260);
		configs.add(column);

		column = new ColumnConfig("count", AppGlobal.getConstants()
				.number_of_items(), 100);
		configs.add(column);

		// Unlike the other component grids, count is not the last column here; max baud rate and
		// binary data transfer follow it.
		column = new ColumnConfig("maxBaudRate", "MaxBaudRate", 100);
		configs.add(column);

		// At 30 pixels, this is the narrowest column in any layout in this class.
		column = new ColumnConfig("binaryDataTransfered",
				"BinaryDataTransfered", 30);
		configs.add(column);

		// Built through getGrid like the rest, so it is striped and has no expanding column.
		return getGrid(store, new ColumnModel(configs));
	}
}
