// Stand-in for the city guide API's CityGuideService (the methods the app's callers use). It
// answers from its own data (api.properties: each guide's configuration and the photos users
// posted; content-<guide>.tsv: the places and tours of the content DB it serves) and keeps what
// clients send: reviews, check-ins, custom places, check-in pictures, saves, tour saves, shares
// and reports. The user is the one whose token Accounts issued.
package com.fendario.android.stubs;

import com.fendario.android.lib.common.services.thrift.gen.AppConfig;
import com.fendario.android.lib.common.services.thrift.gen.CheckIn;
import com.fendario.android.lib.common.services.thrift.gen.CheckInPicture;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.ConfigGroup;
import com.fendario.android.lib.common.services.thrift.gen.ConfigOption;
import com.fendario.android.lib.common.services.thrift.gen.Coordinate;
import com.fendario.android.lib.common.services.thrift.gen.CustomLocation;
import com.fendario.android.lib.common.services.thrift.gen.ErrorResolution;
import com.fendario.android.lib.common.services.thrift.gen.FacebookApiException;
import com.fendario.android.lib.common.services.thrift.gen.InformationCategory;
import com.fendario.android.lib.common.services.thrift.gen.Location;
import com.fendario.android.lib.common.services.thrift.gen.Neighborhood;
import com.fendario.android.lib.common.services.thrift.gen.Options;
import com.fendario.android.lib.common.services.thrift.gen.PictureSize;
import com.fendario.android.lib.common.services.thrift.gen.PictureUpload;
import com.fendario.android.lib.common.services.thrift.gen.Platform;
import com.fendario.android.lib.common.services.thrift.gen.Save;
import com.fendario.android.lib.common.services.thrift.gen.ShareEvent;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;
import com.fendario.android.lib.common.services.thrift.gen.TAPhoto;
import com.fendario.android.lib.common.services.thrift.gen.TAPhotoList;
import com.fendario.android.lib.common.services.thrift.gen.TAReview;
import com.fendario.android.lib.common.services.thrift.gen.TATripIdea;
import com.fendario.android.lib.common.services.thrift.gen.TaApiException;
import com.fendario.android.lib.common.services.thrift.gen.TaApiExceptionErrorCode;
import com.fendario.android.lib.common.services.thrift.gen.Tour;
import com.fendario.android.lib.common.services.thrift.gen.TourSave;
import com.fendario.android.lib.common.services.thrift.gen.TransitLine;
import com.fendario.android.lib.common.services.thrift.gen.TripJournalException;
import com.fendario.android.lib.common.services.thrift.gen.TripJournalExceptionErrorCode;
import com.fendario.android.lib.common.services.thrift.gen.TypeOfVisit;
import com.fendario.android.lib.common.services.thrift.gen.WriteReviewException;
import com.fendario.android.lib.common.services.thrift.gen.WriteReviewExceptionErrorCode;
import com.fendario.android.lib.common.utils.DateUtil;

import org.apache.thrift.TApplicationException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

public class CityGuideServiceStub implements CityGuideService.Iface {

    /** The fewest characters a review text must have. */
    public static final int REVIEW_MIN_CHARACTERS = 100;


    /** A review as it was sent. */
    public static class Review {
        public int mLocationId;
        public String mDateOfVisit;
        public TypeOfVisit mTypeOfVisit;
        public TAReview mReview;
    }

    /** One user's trip journal and saves. */
    private static class Trip {
        final Map<Integer, CheckIn> mCheckIns = new LinkedHashMap<Integer, CheckIn>();
        final Map<Integer, CustomLocation> mCustomLocations = new HashMap<Integer, CustomLocation>();
        final Set<Integer> mSaves = new LinkedHashSet<Integer>();
        final Set<Integer> mTourSaves = new LinkedHashSet<Integer>();
    }

    private final Properties mData;
    private final File mFilesDir;
    private final String mBaseUrl;
    private final Accounts mAccounts;
    /** Rows of content-<guide>.tsv by guide id, each split at tabs; the first field is the kind. */
    private final Map<Integer, List<String[]>> mContent = new HashMap<Integer, List<String[]>>();
    private final Set<String> mPhotosHeld = new LinkedHashSet<String>();

    private final Map<String, Trip> mTrips = new HashMap<String, Trip>();
    /** The guide each custom place was made for. */
    private final Map<Integer, Integer> mCustomLocationGuides = new HashMap<Integer, Integer>();
    private final Map<String, byte[]> mUploadedPictures = new HashMap<String, byte[]>();
    private final List<Review> mReviews = new ArrayList<Review>();
    private final List<String> mShares = new ArrayList<String>();
    private final List<String> mReports = new ArrayList<String>();
    private int mNextId = 1;

    /**
     * @param pDataDir the folder build-server-data.sh wrote: api.properties, content-<guide>.tsv,
     *            photos.list and files/
     * @param pBaseUrl the URL the server is reached at, e.g. http://127.0.0.1:8765
     */
    public CityGuideServiceStub(File pDataDir, String pBaseUrl, Accounts pAccounts) throws IOException {
        mData = StubServers.loadProperties(new File(pDataDir, "api.properties"));
        mFilesDir = new File(pDataDir, "files");
        mBaseUrl = pBaseUrl;
        mAccounts = pAccounts;
        for (File file : pDataDir.listFiles()) {
            String name = file.getName();
            if (name.startsWith("content-") && name.endsWith(".tsv")) {
                List<String[]> rows = new ArrayList<String[]>();
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    rows.add(line.split("\t", -1));
                }
                mContent.put(Integer.valueOf(name.substring(8, name.length() - 4)), rows);
            }
        }
        mPhotosHeld.addAll(Files.readAllLines(new File(pDataDir, "photos.list").toPath(), StandardCharsets.UTF_8));
        for (String[] photo : getPhotoRows()) {
            for (String size : new String[] { "small", "medium", "large" }) {
                mPhotosHeld.add(photoName(photo[0], size));
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // What tests read
    // ------------------------------------------------------------------------------------------

    public synchronized List<Review> getReviews() {
        return new ArrayList<Review>(mReviews);
    }

    public synchronized List<CheckIn> getCheckIns(String pUsername) {
        return new ArrayList<CheckIn>(trip(pUsername).mCheckIns.values());
    }

    public synchronized Set<Integer> getSaves(String pUsername) {
        return new LinkedHashSet<Integer>(trip(pUsername).mSaves);
    }

    public synchronized Set<Integer> getTourSaves(String pUsername) {
        return new LinkedHashSet<Integer>(trip(pUsername).mTourSaves);
    }

    /** Shares, as "<kind> <id> by <username>". */
    public synchronized List<String> getShares() {
        return new ArrayList<String>(mShares);
    }

    /** Reports, as "location <id> of guide <id> at <lat>,<lon>" or "wikipedia <id> of guide <id>". */
    public synchronized List<String> getReports() {
        return new ArrayList<String>(mReports);
    }

    // ------------------------------------------------------------------------------------------
    // What ApiServer serves
    // ------------------------------------------------------------------------------------------

    public synchronized byte[] getUploadedPicture(String pName) {
        return mUploadedPictures.get(pName);
    }

    public boolean isPhotoHeld(String pName) {
        return mPhotosHeld.contains(pName);
    }

    // ------------------------------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------------------------------

    @Override
    public synchronized AppConfig getConfiguration(int pCityGuideId, List<String> pReturnKeys, String pVersion) {
        String prefix = "guide." + pCityGuideId + ".";
        ConfigGroup group = new ConfigGroup(new ArrayList<ConfigOption>());
        for (String key : new TreeSet<String>(mData.stringPropertyNames())) {
            if (key.startsWith(prefix) && (pReturnKeys == null || pReturnKeys.contains(key.substring(prefix.length())))) {
                group.options.add(new ConfigOption(key.substring(prefix.length()), configValue(mData.getProperty(key))));
            }
        }
        return new AppConfig(new ArrayList<ConfigGroup>(Arrays.asList(group)));
    }

    /**
     * Replaces a value of the guide's configuration, written as api.properties writes it (a test
     * serves e.g. a newer ANDROID_CONTENT_DB_VERSION); returns the value it replaced.
     */
    public synchronized String setConfiguration(int pCityGuideId, String pKey, String pValue) {
        return (String) mData.setProperty("guide." + pCityGuideId + "." + pKey, pValue);
    }

    @Override
    public synchronized List<AppConfig> getAllConfigurations(List<Integer> pCityGuideIds, List<String> pReturnKeys,
            String pVersion) {
        Set<Integer> ids = new TreeSet<Integer>();
        for (String key : mData.stringPropertyNames()) {
            if (key.startsWith("guide.")) {
                ids.add(Integer.valueOf(key.split("\\.")[1]));
            }
        }
        if (pCityGuideIds != null) {
            ids.retainAll(pCityGuideIds);
        }
        List<AppConfig> configs = new ArrayList<AppConfig>();
        for (int id : ids) {
            configs.add(getConfiguration(id, pReturnKeys, pVersion));
        }
        return configs;
    }

    /**
     * ${url} is this server's URL; "modified <zone> <file>" is the update time of a file under
     * /files/ in that time zone ("local" is the server's own); "user_version <file>" is the
     * PRAGMA user_version of a gzipped SQLite file there.
     */
    private String configValue(String pValue) {
        String[] words = pValue.split(" ");
        try {
            if (words[0].equals("modified")) {
                SimpleDateFormat format = new SimpleDateFormat(DateUtil.SQL_DATE_FORMAT);
                format.setTimeZone(words[1].equals("local") ? TimeZone.getDefault() : TimeZone.getTimeZone(words[1]));
                return format.format(new Date(new File(mFilesDir, words[2]).lastModified()));
            }
            if (words[0].equals("user_version")) {
                // The SQLite header holds user_version big-endian at byte 60.
                DataInputStream in = new DataInputStream(
                        new GZIPInputStream(new FileInputStream(new File(mFilesDir, words[1]))));
                try {
                    in.skipBytes(60);
                    return String.valueOf(in.readInt());
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return pValue.replace("${url}", mBaseUrl);
    }

    // ------------------------------------------------------------------------------------------
    // Content calls: the app reads its content from the DB it downloads, and no caller it starts
    // makes these, so the stand-in does not answer them.
    // ------------------------------------------------------------------------------------------

    @Override
    public List<Tour> getTours(int pCityGuideId, Options pOptions) throws TApplicationException {
        throw notServed("getTours");
    }

    @Override
    public List<InformationCategory> getInformation(int pCityGuideId, Options pOptions) throws TApplicationException {
        throw notServed("getInformation");
    }

    @Override
    public List<Neighborhood> getNeighborhoods(int pCityGuideId, boolean pReturnPolygons) throws TApplicationException {
        throw notServed("getNeighborhoods");
    }

    @Override
    public List<TALocation> getHotels(int pCityGuideId, Options pOptions) throws TApplicationException {
        throw notServed("getHotels");
    }

    @Override
    public List<TALocation> getRestaurants(int pCityGuideId, Options pOptions) throws TApplicationException {
        throw notServed("getRestaurants");
    }

    @Override
    public List<TALocation> getAttractions(int pCityGuideId, Options pOptions) throws TApplicationException {
        throw notServed("getAttractions");
    }

    @Override
    public List<TransitLine> getTransitLines(int pCityGuideId) throws TApplicationException {
        throw notServed("getTransitLines");
    }

    @Override
    public List<TATripIdea> getTripIdeas(int pCityGuideId) throws TApplicationException {
        throw notServed("getTripIdeas");
    }

    private static TApplicationException notServed(String pMethod) {
        return new TApplicationException(TApplicationException.UNKNOWN_METHOD, pMethod + " is not served by the stand-in");
    }

    /** Pages through the photos api.properties holds for the place, in id order. */
    @Override
    public synchronized TAPhotoList getPhotos(int pLocationId, Options pOptions) {
        List<TAPhoto> photos = new ArrayList<TAPhoto>();
        for (String[] row : getPhotoRows()) {
            if (number(row[1]) == pLocationId) {
                TAPhoto photo = new TAPhoto();
                photo.setObjId(number(row[0]));
                photo.setTitle(row[2]);
                photo.setUsername(row[3]);
                photo.setPublishedDate(row[4]);
                photo.setSmall(new PictureSize(mBaseUrl + "/photos/" + photoName(row[0], "small")));
                photo.setMedium(new PictureSize(mBaseUrl + "/photos/" + photoName(row[0], "medium")));
                photo.setLarge(new PictureSize(mBaseUrl + "/photos/" + photoName(row[0], "large")));
                photos.add(photo);
            }
        }
        List<TAPhoto> page = page(photos, pOptions);
        return new TAPhotoList(page, offset(pOptions), pOptions != null && pOptions.isSetLimit()
                ? pOptions.getLimit() : photos.size(), photos.size());
    }

    // ------------------------------------------------------------------------------------------
    // Reports and reviews
    // ------------------------------------------------------------------------------------------

    @Override
    public synchronized boolean reportLocationIncorrect(Platform pPlatform, int pCityGuideId, int pLocationId,
            String pReportTime, double pLatitude, double pLongitude) {
        mReports.add("location " + pLocationId + " of guide " + pCityGuideId + " at " + pLatitude + "," + pLongitude);
        return true;
    }

    @Override
    public synchronized boolean reportIncorrectWikipediaArticle(Platform pPlatform, int pCityGuideId, int pLocationId,
            String pReportTime) {
        mReports.add("wikipedia " + pLocationId + " of guide " + pCityGuideId);
        return true;
    }

    @Override
    public synchronized TAReview writeReview(String pApiKey, String pToken, int pLocationId, String pTitle,
            String pText, short pRating, String pDateOfVisit, TypeOfVisit pTypeOfVisit, String pLocale,
            Platform pPlatform) throws TaApiException, WriteReviewException {
        if (pToken == null || pToken.length() == 0) {
            WriteReviewException e = new WriteReviewException();
            e.setErrorCode(WriteReviewExceptionErrorCode.NOT_LOGGED_IN);
            e.setMessage("Sign in to write a review.");
            throw e;
        }
        Accounts.User user = user(pToken);
        if (pText == null || pText.trim().length() < REVIEW_MIN_CHARACTERS) {
            WriteReviewException e = new WriteReviewException();
            e.setMessage("A review needs at least " + REVIEW_MIN_CHARACTERS + " characters.");
            throw e;
        }
        Review review = new Review();
        review.mLocationId = pLocationId;
        review.mDateOfVisit = pDateOfVisit;
        review.mTypeOfVisit = pTypeOfVisit;
        review.mReview = new TAReview(mNextId++, pTitle, pText, pRating, now(), user.mUsername, user.mId);
        mReviews.add(review);
        return review.mReview;
    }

    @Override
    public synchronized boolean shareReviewToFacebook(String pFbToken, int pReviewId) throws FacebookApiException {
        Accounts.User user = facebookUser(pFbToken);
        for (Review review : mReviews) {
            if (review.mReview.objId == pReviewId && review.mReview.memberId == user.mId) {
                return share("review", pReviewId, user);
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Trip journal
    // ------------------------------------------------------------------------------------------

    @Override
    public synchronized CustomLocation createCustomLocation(String pToken, String pName, String pAddress,
            Coordinate pCoordinate, int pCityGuideId) throws TaApiException {
        Accounts.User user = user(pToken);
        Location location = new Location();
        location.setAddress(pAddress);
        location.setCoordinate(pCoordinate);
        CustomLocation customLocation = new CustomLocation(mNextId++, pName, location);
        trip(user.mUsername).mCustomLocations.put(customLocation.objId, customLocation);
        mCustomLocationGuides.put(customLocation.objId, pCityGuideId);
        return customLocation;
    }

    @Override
    public synchronized CheckIn checkIn(String pToken, int pLocationId, String pUtcTime, boolean pPublish,
            String pComment, Coordinate pCoordinate) throws TaApiException {
        Accounts.User user = user(pToken);
        TALocation location = new TALocation();
        location.setLocationId(pLocationId);
        for (String[] row : allRows("place")) {
            if (number(row[1]) == pLocationId) {
                location = place(row);
            }
        }
        CheckIn checkIn = newCheckIn(user, pUtcTime, pComment);
        checkIn.setLocation(location);
        return checkIn;
    }

    @Override
    public synchronized CheckIn customCheckIn(String pToken, int pCustomLocationId, String pUtcTime, boolean pPublish,
            String pComment, Coordinate pCoordinate) throws TaApiException, TripJournalException {
        Accounts.User user = user(pToken);
        CustomLocation customLocation = trip(user.mUsername).mCustomLocations.get(pCustomLocationId);
        if (customLocation == null) {
            throw tripJournalException(null, "This place is not in your trip journal.");
        }
        CheckIn checkIn = newCheckIn(user, pUtcTime, pComment);
        checkIn.setCustomLocation(customLocation);
        return checkIn;
    }

    @Override
    public synchronized CheckIn updateCheckIn(String pToken, CheckIn pCheckIn) throws TaApiException,
            TripJournalException {
        CheckIn checkIn = ownCheckIn(user(pToken), pCheckIn.objId);
        if (pCheckIn.isSetActionTime()) {
            checkIn.setActionTime(pCheckIn.actionTime);
        }
        if (pCheckIn.isSetComment()) {
            checkIn.setComment(pCheckIn.comment);
        }
        return checkIn;
    }

    /** The user's check-ins at places of the guide's content and at custom places made for it. */
    @Override
    public synchronized List<CheckIn> getCheckIns(String pToken, int pCityGuideId) throws TaApiException {
        Set<String> places = ids(pCityGuideId, "place");
        List<CheckIn> checkIns = new ArrayList<CheckIn>();
        for (CheckIn checkIn : trip(user(pToken).mUsername).mCheckIns.values()) {
            if (checkIn.isSetLocation() ? places.contains(String.valueOf(checkIn.location.locationId))
                    : Integer.valueOf(pCityGuideId).equals(mCustomLocationGuides.get(checkIn.customLocation.objId))) {
                checkIns.add(checkIn);
            }
        }
        return checkIns;
    }

    @Override
    public synchronized CheckInPicture addPictureToCheckIn(String pToken, int pCheckInId, PictureUpload pPicture,
            boolean pPublish) throws TaApiException, TripJournalException {
        CheckIn checkIn = ownCheckIn(user(pToken), pCheckInId);
        int id = mNextId++;
        CheckInPicture picture = new CheckInPicture(id, null, now(), mBaseUrl + "/photos/checkin-" + id + ".jpg",
                mBaseUrl + "/photos/checkin-" + id + "-thumb.jpg");
        mUploadedPictures.put("checkin-" + id + ".jpg", pPicture.getData());
        mUploadedPictures.put("checkin-" + id + "-thumb.jpg", pPicture.getData());
        checkIn.addToPictures(picture);
        return picture;
    }

    @Override
    public synchronized boolean removeCheckInPicture(String pToken, int pPictureId) throws TaApiException,
            TripJournalException {
        for (CheckIn checkIn : trip(user(pToken).mUsername).mCheckIns.values()) {
            for (CheckInPicture picture : checkIn.pictures) {
                if (picture.objId == pPictureId) {
                    checkIn.pictures.remove(picture);
                    mUploadedPictures.remove("checkin-" + pPictureId + ".jpg");
                    mUploadedPictures.remove("checkin-" + pPictureId + "-thumb.jpg");
                    return true;
                }
            }
        }
        throw tripJournalException(TripJournalExceptionErrorCode.INVALID_PICTURE_ID, "This picture is not known.");
    }

    @Override
    public synchronized ShareEvent shareCheckInToFacebook(String pFbToken, int pCheckInId) throws FacebookApiException {
        Accounts.User user = facebookUser(pFbToken);
        CheckIn checkIn = trip(user.mUsername).mCheckIns.get(pCheckInId);
        if (checkIn == null) {
            throw facebookApiException("This check-in is not in your trip journal.");
        }
        share("checkIn", pCheckInId, user);
        ShareEvent shareEvent = new ShareEvent(String.valueOf(mNextId++), ShareType.FACEBOOK);
        checkIn.addToShareEvents(shareEvent);
        return shareEvent;
    }

    // ------------------------------------------------------------------------------------------
    // Saves
    // ------------------------------------------------------------------------------------------

    @Override
    public synchronized boolean saveLocation(String pToken, int pLocationId) throws TaApiException {
        trip(user(pToken).mUsername).mSaves.add(pLocationId);
        return true;
    }

    @Override
    public synchronized boolean unsaveLocation(String pToken, int pLocationId) throws TaApiException {
        trip(user(pToken).mUsername).mSaves.remove(pLocationId);
        return true;
    }

    @Override
    public synchronized boolean shareSaveToFacebook(String pFbToken, int pLocationId) throws FacebookApiException {
        return share("save", pLocationId, facebookUser(pFbToken));
    }

    @Override
    public synchronized boolean saveTour(String pToken, int pTourId) throws TaApiException {
        trip(user(pToken).mUsername).mTourSaves.add(pTourId);
        return true;
    }

    @Override
    public synchronized boolean unsaveTour(String pToken, int pTourId) throws TaApiException {
        trip(user(pToken).mUsername).mTourSaves.remove(pTourId);
        return true;
    }

    @Override
    public synchronized boolean shareTourSaveToFacebook(String pFbToken, int pTourId) throws FacebookApiException {
        return share("tourSave", pTourId, facebookUser(pFbToken));
    }

    /** The user's saves of places in the guide's content. */
    @Override
    public synchronized List<Save> getSaves(String pToken, int pCityGuideId) throws TaApiException {
        Set<String> places = ids(pCityGuideId, "place");
        List<Save> saves = new ArrayList<Save>();
        for (int locationId : trip(user(pToken).mUsername).mSaves) {
            if (places.contains(String.valueOf(locationId))) {
                saves.add(new Save(locationId));
            }
        }
        return saves;
    }

    /** The user's saves of tours in the guide's content. */
    @Override
    public synchronized List<TourSave> getTourSaves(String pToken, int pCityGuideId) throws TaApiException {
        Set<String> tours = ids(pCityGuideId, "tour");
        List<TourSave> saves = new ArrayList<TourSave>();
        for (int tourId : trip(user(pToken).mUsername).mTourSaves) {
            if (tours.contains(String.valueOf(tourId))) {
                saves.add(new TourSave(tourId));
            }
        }
        return saves;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** The token's user; an unknown or expired token is refused with the error code that says so. */
    private Accounts.User user(String pToken) throws TaApiException {
        Accounts.Grant grant = mAccounts.getGrant(pToken);
        if (grant == null || grant.isExpired()) {
            TaApiException e = new TaApiException();
            e.setErrorCode(grant == null ? TaApiExceptionErrorCode.INVALID_ACCESS_TOKEN
                    : TaApiExceptionErrorCode.TOKEN_EXPIRED);
            e.setMessage(grant == null ? "Invalid access token" : "Access token expired");
            e.setFriendlyMessage("Please sign in again.");
            e.setResolution(ErrorResolution.LOGIN.getValue());
            throw e;
        }
        return grant.mUser;
    }

    private Accounts.User facebookUser(String pFbToken) throws FacebookApiException {
        Accounts.User user = pFbToken == null ? null : mAccounts.getUserOfFacebookToken(pFbToken);
        if (user == null) {
            throw facebookApiException("Please sign in with Facebook again.");
        }
        return user;
    }

    private Trip trip(String pUsername) {
        Trip trip = mTrips.get(pUsername);
        if (trip == null) {
            trip = new Trip();
            mTrips.put(pUsername, trip);
        }
        return trip;
    }

    private CheckIn newCheckIn(Accounts.User pUser, String pUtcTime, String pComment) {
        CheckIn checkIn = new CheckIn();
        checkIn.setObjId(mNextId++);
        checkIn.setActionTime(pUtcTime);
        checkIn.setComment(pComment);
        checkIn.setPictures(new ArrayList<CheckInPicture>());
        checkIn.setShareEvents(new ArrayList<ShareEvent>());
        trip(pUser.mUsername).mCheckIns.put(checkIn.objId, checkIn);
        return checkIn;
    }

    private CheckIn ownCheckIn(Accounts.User pUser, int pCheckInId) throws TripJournalException {
        CheckIn checkIn = trip(pUser.mUsername).mCheckIns.get(pCheckInId);
        if (checkIn == null) {
            throw tripJournalException(null, "This check-in is not in your trip journal.");
        }
        return checkIn;
    }

    private boolean share(String pKind, int pId, Accounts.User pUser) {
        mShares.add(pKind + " " + pId + " by " + pUser.mUsername);
        return true;
    }

    private static TripJournalException tripJournalException(TripJournalExceptionErrorCode pCode, String pMessage) {
        TripJournalException e = new TripJournalException();
        e.setErrorCode(pCode);
        e.setFriendlyMessage(pMessage);
        e.setResolution(pCode == null ? ErrorResolution.SHOW_MESSAGE.getValue() : ErrorResolution.IGNORE.getValue());
        return e;
    }

    private static FacebookApiException facebookApiException(String pMessage) {
        FacebookApiException e = new FacebookApiException();
        e.setFriendlyMessage(pMessage);
        e.setResolution(ErrorResolution.LOGIN.getValue());
        return e;
    }

    /** photo.<objId>=<locationId>|<title>|<username>|<published> as [objId, locationId, ...], by id. */
    private List<String[]> getPhotoRows() {
        Map<Integer, String[]> rows = new TreeMap<Integer, String[]>();
        for (String key : mData.stringPropertyNames()) {
            if (key.startsWith("photo.")) {
                rows.put(Integer.valueOf(key.substring(6)), (key.substring(6) + "|" + mData.getProperty(key)).split("\\|"));
            }
        }
        return new ArrayList<String[]>(rows.values());
    }

    private static String photoName(String pPhotoId, String pSize) {
        return "photo-" + pPhotoId + "-" + pSize + ".jpg";
    }

    private List<String[]> rows(int pCityGuideId, String pKind) {
        List<String[]> rows = new ArrayList<String[]>();
        if (mContent.containsKey(pCityGuideId)) {
            for (String[] row : mContent.get(pCityGuideId)) {
                if (row[0].equals(pKind)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private List<String[]> allRows(String pKind) {
        List<String[]> rows = new ArrayList<String[]>();
        for (int id : mContent.keySet()) {
            rows.addAll(rows(id, pKind));
        }
        return rows;
    }

    /** The ids (second field) of the guide's rows of that kind. */
    private Set<String> ids(int pCityGuideId, String pKind) {
        Set<String> ids = new HashSet<String>();
        for (String[] row : rows(pCityGuideId, pKind)) {
            ids.add(row[1]);
        }
        return ids;
    }

    /** place: id, type, name, description, lat, lon, rating, reviews, ranking, address, neighbourhood. */
    private static TALocation place(String[] pRow) {
        TALocation place = new TALocation();
        place.setLocationId(number(pRow[1]));
        place.setName(pRow[3]);
        place.setDesc(pRow[4]);
        Location location = new Location();
        location.setCoordinate(new Coordinate(decimal(pRow[5]), decimal(pRow[6])));
        location.setAddress(pRow[10]);
        place.setLocation(location);
        place.setRating(decimal(pRow[7]));
        place.setNumReviews(number(pRow[8]));
        place.setRanking(number(pRow[9]));
        place.setNeighborhoodId(number(pRow[11]));
        return place;
    }

    private static <T> List<T> page(List<T> pItems, Options pOptions) {
        int from = Math.min(offset(pOptions), pItems.size());
        int to = pOptions != null && pOptions.isSetLimit() && pOptions.getLimit() > 0
                ? Math.min(pItems.size(), from + pOptions.getLimit()) : pItems.size();
        return new ArrayList<T>(pItems.subList(from, to));
    }

    private static int offset(Options pOptions) {
        return pOptions != null && pOptions.isSetOffset() ? Math.max(0, pOptions.getOffset()) : 0;
    }

    private static int number(String pValue) {
        return pValue.length() == 0 ? 0 : Integer.parseInt(pValue);
    }

    private static double decimal(String pValue) {
        return pValue.length() == 0 ? 0 : Double.parseDouble(pValue);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat(DateUtil.SQL_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
