// The city guide API: the types and services of the generated package
// com.fendario.android.lib.common.services.thrift.gen, as the app's callers use them.
namespace java com.fendario.android.lib.common.services.thrift.gen

include "tour_type.thrift"

// ---------------------------------------------------------------------------------------------
// Enums
// ---------------------------------------------------------------------------------------------

// A bit set, stored in the content DB (pointOfInterestType, KeywordContexts.entityType). The code
// fixes HOTEL, RESTAURANT, ATTRACTION, TOUR_ATTRACTION, TRANSIT, BOOKABLE_ATTRACTION, SHOPPING,
// NIGHTLIFE, SAVED, POI (12303) and THINGS_TO_DO (0x388c), and keeps 0x4000 (trip idea),
// 0x10000 (check-in) and 0x20000 (custom POI) for itself.
enum SearchEntityType {
  NONE = 0,
  HOTEL = 0x1,
  RESTAURANT = 0x2,
  ATTRACTION = 0x4,
  TOUR_ATTRACTION = 0x8,
  CUISINE = 0x10,
  AMENITY = 0x20,
  ATTRACTION_TYPE = 0x40,
  TOUR = 0x80,
  TRANSIT = 0x100,
  NEIGHBORHOOD = 0x200,
  KEYWORD_ENTITY = 0x400,
  BOOKABLE_ATTRACTION = 0x800,
  SHOPPING = 0x1000,
  NIGHTLIFE = 0x2000,
  SAVED = 0x8000,
  POI = 0x300F,
  THINGS_TO_DO = 0x388C,
  ALL = 0x7FFFFFFF
}

enum SortType {
  RANKING = 0,
  BEST_FIT = 1
}

// Stored in Medias.mediaType.
enum MediaType {
  PICTURE = 0,
  VIDEO = 1,
  AUDIO = 2
}

enum MediaSource {
  USER = 0,
  PARTNER = 1
}

// Stored in UserReviews.status.
enum ReviewStatusType {
  DRAFT = 0,
  QUEUED_TO_SEND = 1,
  UPLOADED = 2
}

// Stored in Shares.shareType.
enum ShareType {
  FACEBOOK = 0,
  TRIPADVISOR = 1
}

// Stored in Shares.status.
enum ShareStatusType {
  PENDING = 0,
  SUCCESS = 1
}

// The config property DESTINATION_GEOGRAPHY_CLASS holds one of these values.
enum DestinationGeographyClass {
  City = 0,
  Area = 1
}

enum Platform {
  ANDROID = 0
}

enum TypeOfVisit {
  SOLO = 0,
  BUSINESS = 1,
  COUPLES = 2,
  FAMILY = 3,
  FRIENDS = 4
}

// Tested as bits against an exception's resolution, so each is its own bit.
enum ErrorResolution {
  IGNORE = 0x1,
  LOGIN = 0x2,
  SHOW_MESSAGE = 0x4
}

enum TaApiExceptionErrorCode {
  TOKEN_EXPIRED = 0,
  INVALID_ACCESS_TOKEN = 1
}

enum WriteReviewExceptionErrorCode {
  NOT_LOGGED_IN = 0
}

enum TripJournalExceptionErrorCode {
  INVALID_PICTURE_ID = 0
}

// Stored in BookableExperiences.partnerId.
enum CommercePartner {
  GET_YOUR_GUIDE = 0
}

// Stored in TransitLines.type.
enum TransitLineType {
  SUBWAY = 0,
  RAIL = 1
}

// Stored in TourStops.stopLevel; the tour map numbers the stops of level 0 (MAJOR).
enum StopLevel {
  MAJOR = 0,
  MINOR = 1
}

// Stored in InformationSections.categoryType.
enum InformationCategoryType {
  BACKGROUND = 0,
  PRACTICAL = 1
}

// ---------------------------------------------------------------------------------------------
// Structs
// ---------------------------------------------------------------------------------------------

// new Coordinate(lat, lon) needs exactly these two required fields.
struct Coordinate {
  1: required double latitude,
  2: required double longitude
}

struct Options {
  1: i32 offset,
  2: i32 limit
}

struct ConfigOption {
  1: string key,
  2: string value
}

struct ConfigGroup {
  1: list<ConfigOption> options
}

struct AppConfig {
  1: list<ConfigGroup> groups
}

struct Location {
  1: string address,
  2: string street,
  3: string city,
  4: string region,
  5: string country,
  6: string geoname,
  7: string displayName,
  8: Coordinate coordinate
}

struct TARatingHistogram {
  1: i32 numExcellent,
  2: i32 numVeryGood,
  3: i32 numAverage,
  4: i32 numPoor,
  5: i32 numTerrible
}

struct User {
  1: i32 objId,
  2: string username
}

struct TAReview {
  1: i32 objId,
  2: string title,
  3: string text,
  4: i16 rating,          // read into a Short
  5: string publishedDate,
  6: string username,
  7: i32 memberId
}

struct PictureSize {
  1: string url
}

struct TAPhoto {
  1: i32 objId,
  2: string title,
  3: string publishedDate,
  4: string username,
  5: PictureSize small,
  6: PictureSize medium,
  7: PictureSize large
}

struct TAPhotoList {
  1: list<TAPhoto> photos,
  2: i32 offset,
  3: i32 limit,
  4: i32 total
}

struct WikipediaArticle {
}

struct TAAmenity {
}

struct TACuisine {
  1: i32 objId,
  2: string cuisine
}

struct TAAttractionType {
  1: i32 objId,
  2: string attractionType
}

struct TAAttractionCategory {
  1: i32 catId,
  2: string category,
  3: list<TAAttractionType> types
}

struct TABookableExperience {
  1: i32 objId,
  2: string name,
  3: string url,
  4: CommercePartner partnerId
}

// A place; also the search filter's location part. The analytics walk its fields by name, and
// hotelClass must be an i16.
struct TALocation {
  1: i32 locationId,
  2: string name,
  3: string desc,
  4: Location location,
  5: string phone,
  6: string website,
  7: i32 numReviews,
  8: i32 ranking,
  9: double rating,
  10: string subcategory,
  11: double minPrice,
  12: double maxPrice,
  13: i16 hotelClass,
  14: i32 neighborhoodId,
  15: TARatingHistogram histogram,
  16: list<TAReview> reviews,
  17: list<TAPhoto> photos,
  18: list<WikipediaArticle> wikipediaArticles,
  19: list<string> amenities,
  20: list<string> cuisines,
  21: list<string> attractionTypes,
  22: list<TABookableExperience> bookableExperiences,
  23: string reserveUrl,
  24: bool checkRatesAvailable
}

struct Neighborhood {
  1: i32 objId,
  2: string name,
  3: list<Coordinate> polygon
}

struct SortDescriptor {
  1: SortType type,
  2: bool orderASC
}

// searchEntityType is a SearchEntityType bit set that callers widen with bits of their own
// (0x10000L), so it is an i64.
struct SearchFilter {
  1: string text,
  2: i64 searchEntityType,
  3: TALocation locationFilter,
  4: Neighborhood neighborhood,
  5: list<i32> categoryTypeIds,
  6: SortDescriptor sortDescriptor,
  7: double lat,
  8: double lon,
  9: double minLat,
  10: double maxLat,
  11: double minLon,
  12: double maxLon,
  13: i32 limit,
  14: i32 limitStart,
  15: i32 batchSize
}

struct TransitStop {
  1: i32 objId,
  2: string name,
  3: string localName,
  4: Coordinate coordinate
}

struct TransitLine {
  1: i32 objId,
  2: string name,
  3: string localName,
  4: string iconUrl,
  5: string operator,
  6: string color,
  7: TransitLineType type,
  8: list<TransitStop> stops
}

struct TATripIdeaSection {
  1: i32 objId,
  2: string title,
  3: list<i32> locationIds
}

struct TATripIdea {
  1: i32 objId,
  2: string title,
  3: string overview,
  4: string photoUrl,
  5: string thumbnailUrl,
  6: list<TATripIdeaSection> sections
}

struct InformationCategory {
}

struct InformationSection {
  1: i32 objId,
  2: string title,
  3: string text,
  4: InformationCategoryType categoryType
}

struct Tour {
  1: tour_type.TourType type
}

struct EncodedTrack {
  1: string encodedPoints,
  2: string encodedLevels,
  3: i32 zoomFactor,
  4: i32 numLevels,
  5: string elevationAndTime
}

struct Track {
  1: i32 objId,
  2: string color,
  3: double length,
  4: EncodedTrack encodedTrack
}

struct Link {
  1: string url
}

struct Partner {
  1: i32 objId,
  2: string name,
  3: string logoUrl,
  4: Link website
}

struct Picture {
  1: i32 objId,
  2: string title,
  3: string desc,
  4: string captureTime,
  5: string fullsize,
  6: string thumbnail,
  7: Coordinate coordinate
}

struct Video {
}

struct Audio {
  1: string title,
  2: string desc,
  3: string mediaUrl,
  4: i16 duration,        // read into a Short
  5: MediaSource source,
  6: Coordinate coordinate
}

struct Media {
  1: MediaType type,
  2: Picture picture,
  3: Video video,
  4: Audio audio
}

struct StopType {
  1: i32 objId,
  2: string name
}

struct TourStop {
  1: i32 objId,
  2: string title,
  3: string overview,
  4: StopLevel level,
  5: StopType type,
  6: Coordinate coordinate,
  7: TALocation taLocation,
  8: list<Media> media
}

struct CheckInPicture {
  1: i32 objId,
  2: string caption,
  3: string captureTime,
  4: string fullsizeUrl,
  5: string thumbnailUrl
}

struct PictureUpload {
  1: binary data
}

struct CustomLocation {
  1: i32 objId,
  2: string name,
  3: Location location
}

// objId is tested against null, so it is a string.
struct ShareEvent {
  1: string objId,
  2: ShareType shareType
}

struct CheckIn {
  1: i32 objId,
  2: string actionTime,
  3: string comment,
  4: TALocation location,
  5: CustomLocation customLocation,
  6: list<CheckInPicture> pictures,
  7: list<ShareEvent> shareEvents
}

struct Save {
  1: i32 locationId
}

struct TourSave {
  1: i32 tourId
}

// ---------------------------------------------------------------------------------------------
// Exceptions (resolution: a set of ErrorResolution bits)
// ---------------------------------------------------------------------------------------------

exception TaApiException {
  1: TaApiExceptionErrorCode errorCode,
  2: string message,
  3: string friendlyMessage,
  4: i32 resolution
}

exception WriteReviewException {
  1: WriteReviewExceptionErrorCode errorCode,
  2: string message
}

exception TripJournalException {
  1: TripJournalExceptionErrorCode errorCode,
  2: string friendlyMessage,
  3: i32 resolution
}

exception FacebookApiException {
  1: string friendlyMessage,
  2: i32 resolution
}

// ---------------------------------------------------------------------------------------------
// Services. TProtocolService puts the client class's simple name in the URL, so the names stay.
// ---------------------------------------------------------------------------------------------

service CityGuideService {
  AppConfig getConfiguration(1: i32 cityGuideId, 2: list<string> returnKeys, 3: string version),
  list<AppConfig> getAllConfigurations(1: list<i32> cityGuideIds, 2: list<string> returnKeys, 3: string version),

  list<Tour> getTours(1: i32 cityGuideId, 2: Options options),
  list<InformationCategory> getInformation(1: i32 cityGuideId, 2: Options options),
  list<Neighborhood> getNeighborhoods(1: i32 cityGuideId, 2: bool returnPolygons),
  list<TALocation> getHotels(1: i32 cityGuideId, 2: Options options),
  list<TALocation> getRestaurants(1: i32 cityGuideId, 2: Options options),
  list<TALocation> getAttractions(1: i32 cityGuideId, 2: Options options),
  list<TransitLine> getTransitLines(1: i32 cityGuideId),
  list<TATripIdea> getTripIdeas(1: i32 cityGuideId),
  TAPhotoList getPhotos(1: i32 locationId, 2: Options options),

  bool reportLocationIncorrect(1: Platform platform, 2: i32 cityGuideId, 3: i32 locationId, 4: string reportTime,
      5: double latitude, 6: double longitude),
  bool reportIncorrectWikipediaArticle(1: Platform platform, 2: i32 cityGuideId, 3: i32 locationId, 4: string reportTime),

  TAReview writeReview(1: string apiKey, 2: string token, 3: i32 locationId, 4: string title, 5: string text,
      6: i16 rating, 7: string dateOfVisit, 8: TypeOfVisit typeOfVisit, 9: string locale, 10: Platform platform)
      throws (1: TaApiException taApiException, 2: WriteReviewException writeReviewException),
  bool shareReviewToFacebook(1: string fbToken, 2: i32 reviewId)
      throws (1: TaApiException taApiException, 2: FacebookApiException facebookApiException),

  CustomLocation createCustomLocation(1: string token, 2: string name, 3: string address, 4: Coordinate coordinate,
      5: i32 cityGuideId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  CheckIn checkIn(1: string token, 2: i32 locationId, 3: string utcTime, 4: bool publish, 5: string comment,
      6: Coordinate coordinate)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  CheckIn customCheckIn(1: string token, 2: i32 customLocationId, 3: string utcTime, 4: bool publish,
      5: string comment, 6: Coordinate coordinate)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  CheckIn updateCheckIn(1: string token, 2: CheckIn checkIn)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  list<CheckIn> getCheckIns(1: string token, 2: i32 cityGuideId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  CheckInPicture addPictureToCheckIn(1: string token, 2: i32 checkInId, 3: PictureUpload picture, 4: bool publish)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  bool removeCheckInPicture(1: string token, 2: i32 pictureId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  ShareEvent shareCheckInToFacebook(1: string fbToken, 2: i32 checkInId)
      throws (1: TaApiException taApiException, 2: FacebookApiException facebookApiException),

  bool saveLocation(1: string token, 2: i32 locationId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  bool unsaveLocation(1: string token, 2: i32 locationId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  bool shareSaveToFacebook(1: string fbToken, 2: i32 locationId)
      throws (1: TaApiException taApiException, 2: FacebookApiException facebookApiException),
  bool saveTour(1: string token, 2: i32 tourId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  bool unsaveTour(1: string token, 2: i32 tourId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  bool shareTourSaveToFacebook(1: string fbToken, 2: i32 tourId)
      throws (1: TaApiException taApiException, 2: FacebookApiException facebookApiException),
  list<Save> getSaves(1: string token, 2: i32 cityGuideId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException),
  list<TourSave> getTourSaves(1: string token, 2: i32 cityGuideId)
      throws (1: TaApiException taApiException, 2: TripJournalException tripJournalException)
}

// No caller calls a method of these three yet.
service TourService {
}

service TripAdvisor {
}

service InsideInformation {
}
