/*
 * Handles the network side of the location overlay: it builds download jobs by type, turns a cell
 * location reply into an overlay location update or a user message, and writes reverse geocoding
 * results into the location balloon. Type 2 jobs send a GPS stats request; type 1 jobs send the
 * current cell and Wi-Fi data and carry the LocationResponse their reply is parsed into. It reads
 * and writes the overlay's package fields currentItem and findMeRequested directly.
 */
package ru.yandex.yandexmapkit.overlay.location;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.LocationResponse;

public class MyLocationDownloader implements GeoCodeListener, DownloadHandler {

    MyLocationOverlay overlay;

    public MyLocationDownloader(MyLocationOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public DownloadJob onCreateDownloadJob(int type) {
        // Type 2 builds a fixed stats query and attaches no user data.
        if (type == 2) {
            StringBuilder url = new StringBuilder(Downloader.getServer(15));
            url.append("/stats/?action=gps");
            url.append("&internalgps=1");
            return new DownloadJob(2, url.toString(), MyLocationDownloader.this);
        }
        else if (type == 1) {
            // No cell info means no job; unknown types also get null.
            LocationResponse cellData = overlay.getLocationSource().collectCellInfo();

            if (cellData == null) {
                return null;
            }

            StringBuilder url = new StringBuilder(Downloader.getServer(14));
            url.append("/cellid_location/?lac=");
            url.append(cellData.lac);
            url.append("&cellid=");
            url.append(cellData.cellId);

            // Operator, country, signal strength and Wi-Fi parameters are appended only when the
            // collected data has them.
            if (cellData.mnc != null) {
                url.append("&operatorid=");
                url.append(cellData.mnc);
            }

            if (cellData.mcc != null) {
                url.append("&countrycode=");
                url.append(cellData.mcc);
            }

            if (cellData.signalReceived) {
                url.append("&signalstrength=");
                url.append(cellData.signalStrength);
            }

            if (cellData.wifiData != null) {
                url.append("&wifinetworks=");
                url.append(cellData.wifiData);
            }

            DownloadJob job = new DownloadJob(1, url.toString(), MyLocationDownloader.this);
            // The collected data rides with the job so onFinishDownload can parse the reply into
            // the same object; the job times out after 2000 ms.
            job.setUserData(cellData);
            job.setTimeout(2000L);
            job.setPriority(1);
            return job;
        }
        return null;
    }

    @Override
    public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
        if (job != null) {
            switch (job.getId()) {
                case 1: {
                    // A reply counts only with HTTP 200 and a body; gzip bodies are unpacked
                    // before parsing.
                    boolean isSuccess =
                            job.getResponseCode() == 200 && job.getData() != null;
                    boolean isParsed = false;

                    if (isSuccess) {
                        // Any exception in this block is swallowed, leaving isParsed as parse set
                        // it, or false if parsing never completed.
                        try {
                            InputStream is = new ByteArrayInputStream(job.getData());
                            if (Utils.isGzip(job.getData())) {
                                is = new GZIPInputStream(is);
                            }
                            LocationResponse locationResponse = (LocationResponse) job.getUserData();

                            isParsed = locationResponse.parse(is);
                            if (isParsed) {
                                if (!locationResponse.hasError()) {
                                    // A cell-based position is applied only while the GPS tracker
                                    // has no fix, and is stored as the last cell info so
                                    // downloadCellLocation skips an unchanged cell.
                                    if (!overlay.getTracker().hasFix()) {
                                        overlay.setCellInfo(locationResponse);
                                        overlay.updateLocation(
                                                new GeoPoint(
                                                locationResponse.latitude,
                                                locationResponse.longitude),
                                                locationResponse.distance,
                                                false);
                                    }
                                }
                                else {
                                    // A server error clears the current item and reports the error
                                    // text only for a user-requested lookup.
                                    overlay.currentItem = null;
                                    if (overlay.findMeRequested) {
                                        overlay.sendMessage(locationResponse.errorMessage);
                                    }
                                }
                                // Any parsed reply, good or bad, ends the pending user request.
                                overlay.findMeRequested = false;
                            }
                        }
                        catch (Exception e) {}
                    }

                    // After the final failed attempt the item is cleared and the not-found message
                    // is sent at most once, since findMeRequested is reset before sending.
                    if (!isParsed && lastAttempt) {
                        overlay.currentItem = null;
                        if (overlay.findMeRequested) {
                            overlay.findMeRequested = false;
                            overlay.sendMessageResource(R.string.ymk_findme_not_found);
                        }
                    }
                    // True when the reply was parsed or this was the last attempt, false
                    // otherwise.
                    return isParsed || lastAttempt;
                }
                case 2: {
                    // Stats jobs finish on HTTP 200 or on the last attempt; a null job or any
                    // other id returns true.
                    return job.getResponseCode() == 200 ||
                            lastAttempt;
                }
            }
        }
        return true;
    }

    @Override
    public void onStartDownload(int id) {
    }

    @Override
    public boolean onFinishGeoCode(GeoCode code) {
        if (code != null) {
            // The current location item's balloon gets the geocoded name and is then set on both
            // location markers; a null result changes nothing.
            BalloonItem bi = overlay.getMyLocationItem().getBalloonItem();
            bi.setText(code.getDisplayName());
            overlay.setBalloonItem(bi);
        }
        return true;
    }

    public void downloadCellLocation() {
        LocationResponse cellData = overlay.getLocationSource().collectCellInfo();
        LocationResponse locationResponse = overlay.getCellInfo();
        // Starts a type 1 download only when cell data is available and differs, by equals, from
        // the last stored response; clearing the stored response, as findMe does, forces a new
        // request even for the same cell.
        if ((cellData != null) &&
            (locationResponse == null || !locationResponse.equals(cellData))) {
            overlay.getMapController().getDownloader().downloadProccess(this, 1);
        }
    }

    public void reverseGeocode(GeoPoint point) {
        overlay.getMapController().getDownloader().getGeoCode(this, point);
    }
}
