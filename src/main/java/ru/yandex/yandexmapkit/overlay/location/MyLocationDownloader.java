package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.List;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.CoordinatesXmlParser;

/**
 * Asks the map service where the device is from the mobile network cell serving it, and hands the
 * answer to MyLocationOverlay; also looks up the address at the user's position for the marker's
 * balloon.
 * <p>
 * Request: &lt;cellid host&gt;/cellid_location/?cellid=&lt;cell id&gt;&amp;operatorid=&lt;network
 * code&gt;&amp;countrycode=&lt;country code&gt;&amp;lac=&lt;area code&gt; (the download thread adds
 * lang, and uuid once known). Answer: HTTP 200 with XML that CoordinatesXmlParser reads, either
 * <pre>
 * &lt;location&gt;&lt;coordinates latitude="55.75" longitude="37.62" nlatitude="55.76" nlongitude="37.63"/&gt;&lt;/location&gt;
 * </pre>
 * where the n-point lies at the accuracy radius from the point, or &lt;error&gt;text&lt;/error&gt;.
 */
public class MyLocationDownloader implements DownloadHandler, GeoCodeListener {

	/** Index of "cellid" in ConfigHandler.serviceNames. */
	private static final int CELLID_SERVICE = 14;

	private final MyLocationOverlay overlay;

	/** The cell of the request being queued; each job keeps its own as user data. */
	private CoordinatesXmlParser requestedCell;

	public MyLocationDownloader(MyLocationOverlay overlay) {
		this.overlay = overlay;
	}

	/**
	 * Sends the serving cell to the service. Nothing is sent without a known cell, nor while the
	 * device stays in the cell of the last answer (findMe clears that answer to ask again).
	 */
	public void requestLocation() {
		CoordinatesXmlParser cell = readServingCell();
		if (cell == null || cell.equals(overlay.getLocationData())) {
			return;
		}
		requestedCell = cell;
		// Priority 1 puts the request at the front of the queue.
		overlay.getMapController().getDownloader().downloadProccess(this, 1);
	}

	/**
	 * The serving cell as a parser to read its answer into: country code in title, network code
	 * in subtitle, operator name in name, cell id in codeA and area code in codeB. Null when the
	 * device reports no GSM-type cell.
	 */
	private CoordinatesXmlParser readServingCell() {
		TelephonyManager telephony = (TelephonyManager) overlay.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			return null;
		}
		String operator;
		CellLocation location;
		try {
			operator = telephony.getNetworkOperator();
			location = telephony.getCellLocation();
		} catch (SecurityException e) {
			return null;
		}
		// The operator is the 3-digit country code followed by the network code.
		if (operator == null || operator.length() < 4 || !(location instanceof GsmCellLocation)) {
			return null;
		}
		GsmCellLocation gsmLocation = (GsmCellLocation) location;
		// -1 is how GsmCellLocation reports an unknown cell id or area code.
		if (gsmLocation.getCid() == -1 || gsmLocation.getLac() == -1) {
			return null;
		}
		CoordinatesXmlParser cell = new CoordinatesXmlParser();
		cell.title = operator.substring(0, 3);
		cell.subtitle = operator.substring(3);
		cell.name = telephony.getNetworkOperatorName();
		cell.codeA = gsmLocation.getCid();
		cell.codeB = gsmLocation.getLac();
		return cell;
	}

	public DownloadJob onCreateDownloadJob(int priority) {
		CoordinatesXmlParser cell = requestedCell;
		StringBuilder url = new StringBuilder(Downloader.getServer(CELLID_SERVICE));
		url.append("/cellid_location/?cellid=").append(cell.codeA);
		url.append("&operatorid=").append(cell.subtitle);
		url.append("&countrycode=").append(cell.title);
		url.append("&lac=").append(cell.codeB);
		DownloadJob job = new DownloadJob(priority, url.toString(), this);
		// The answer is parsed into this same object, so each answer stays with the cell it was
		// asked for.
		job.setUserData(cell);
		return job;
	}

	public void onStartDownload(int priority) {
	}

	/**
	 * A position goes to the overlay with the distance to the n-point as its accuracy; after
	 * findMe it is also centred on. An error answer is shown to the user only when findMe asked.
	 * Anything unreadable is tried again.
	 */
	public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
		CoordinatesXmlParser answer = (CoordinatesXmlParser) job.getUserData();
		if (answer == null || job.getResponseCode() != HttpURLConnection.HTTP_OK || job.getData() == null
				|| !answer.parse(new ByteArrayInputStream(job.getData()))) {
			// Returning false has the job tried again. After the last attempt nothing reaches the
			// overlay.
			return false;
		}
		if (answer.isError()) {
			// locating is cleared here, so one findMe shows at most one error.
			if (overlay.locating) {
				overlay.locating = false;
				overlay.sendMessageText(answer.errorText);
			}
			return true;
		}
		if (overlay.locating) {
			overlay.locating = false;
			// Tells the overlay to centre on the position set below.
			overlay.pendingCenter = true;
		}
		// Stored first, because requestLocation compares the serving cell with it to skip repeat
		// requests.
		overlay.setLocationData(answer);
		overlay.setLocation(new GeoPoint(answer.latitude, answer.longitude), answer.distance, false);
		return true;
	}

	/**
	 * Looks up the address at geoPoint; the first place found becomes the text of the balloon of
	 * the marker shown.
	 */
	public void download(GeoPoint geoPoint) {
		overlay.getMapController().getDownloader().getGeoCode(this, geoPoint);
	}

	public void onFinishGeoCode(List geoCodes) {
		MyLocationItem item = overlay.getMyLocationItem();
		// No place found, no marker or no balloon leaves everything as it is.
		if (geoCodes.isEmpty() || item == null || item.getBalloonItem() == null) {
			return;
		}
		// The first place is the most precise one.
		item.getBalloonItem().setText(((GeoCode) geoCodes.get(0)).getDisplayName());
		overlay.getMapController().notifyRepaint();
	}

	/**
	 * The balloon keeps its text.
	 */
	public void onGeoCodeFailed() {
	}
}
