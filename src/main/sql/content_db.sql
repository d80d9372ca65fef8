-- Content database of the Tokyo city guide: the tables of the ORMLite models (as ORMLite maps
-- them) and the city's content. build-content-db.sh turns it into the gzipped asset
-- databases/<DB_NAME> with PRAGMA user_version = DB_VERSION.
--
-- Codes stored here follow src/main/thrift/cityguide.thrift: pointOfInterestType and
-- KeywordContexts.entityType are SearchEntityType bits (HOTEL 1, RESTAURANT 2, ATTRACTION 4,
-- TOUR_ATTRACTION 8, CUISINE 0x10, AMENITY 0x20, ATTRACTION_TYPE 0x40, TOUR 0x80, TRANSIT 0x100,
-- NEIGHBORHOOD 0x200, KEYWORD_ENTITY 0x400, BOOKABLE_ATTRACTION 0x800, SHOPPING 0x1000,
-- NIGHTLIFE 0x2000); Medias.mediaType is MediaType (PICTURE 0); Medias.entityType is
-- MediaEntityTypeConst (2 tour overview, 3 tour stop, 4 POI, 6 trip idea); TourStops.stopLevel is
-- StopLevel (MAJOR 0, MINOR 1); TransitLines.type is TransitLineType (SUBWAY 0, RAIL 1);
-- InformationSections.categoryType is InformationCategoryType (BACKGROUND 0, PRACTICAL 1);
-- BookableExperiences.partnerId is CommercePartner (GET_YOUR_GUIDE 0). Attraction category ids
-- 20, 25 and 26 are the code's Nightlife, Tours and Shopping. Links between tables go by server
-- ids (pointOfInterestServerId, tourId ...). Neighbourhoods.polygonPoints holds a Java-serialized
-- ArrayList of com.android.lib.map.osm.GeoPoint; TransitLines.icon a 16x16 PNG. Photos are served
-- by the API server stand-in under http://127.0.0.1:8765/photos/.

BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE Amenities (name VARCHAR, amenityId INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE AttractionTypeCategories (attractionTypeCategoryId INTEGER, name VARCHAR, PRIMARY KEY (attractionTypeCategoryId));
CREATE TABLE AttractionTypes (attractionTypeId INTEGER, attractionTypeCategoryId INTEGER NOT NULL, name VARCHAR, PRIMARY KEY (attractionTypeId));
CREATE TABLE BookableExperiences (bookableId INTEGER PRIMARY KEY AUTOINCREMENT, bookableServerId INTEGER, name VARCHAR, url VARCHAR, bookableEntityType INTEGER, partnerId INTEGER);
CREATE TABLE Bookmarks (bookmarkId INTEGER PRIMARY KEY AUTOINCREMENT, bookmarkServerId INTEGER, bookmarkEntityTypeId INTEGER, bookmarkEntityType INTEGER);
CREATE TABLE CheckIns (checkInId INTEGER PRIMARY KEY AUTOINCREMENT, checkInServerId INTEGER, date VARCHAR, comment VARCHAR, entityId INTEGER, entityType INTEGER, latitude DOUBLE PRECISION, longitude DOUBLE PRECISION, userId VARCHAR);
CREATE TABLE CityStats (cityStatId INTEGER PRIMARY KEY AUTOINCREMENT, numRestaurants BIGINT, numHotels BIGINT, numAttractions BIGINT, numSelfGuidedTours BIGINT, numGuidedTours BIGINT, numBookableGuidedTours BIGINT, numTransitLines BIGINT, numNeighbourhoods BIGINT, numTripIdeas BIGINT);
CREATE TABLE Coordinates (coordinateId INTEGER PRIMARY KEY AUTOINCREMENT, latitude DOUBLE PRECISION, longitude DOUBLE PRECISION, elevation DOUBLE PRECISION, timestamp INTEGER);
CREATE TABLE Cuisines (cuisineId INTEGER, name VARCHAR, PRIMARY KEY (cuisineId));
CREATE TABLE EncodedTracks (encodedTrackId INTEGER PRIMARY KEY AUTOINCREMENT, zoomFactor INTEGER, numLevels INTEGER, encodedLevels VARCHAR, encodedPoints VARCHAR, elevationAndTime VARCHAR);
CREATE TABLE InformationSections (informationSectionId INTEGER PRIMARY KEY AUTOINCREMENT, informationSectionServerId INTEGER, categoryType INTEGER, text VARCHAR, title VARCHAR);
CREATE TABLE KeywordContexts (keywordContextId INTEGER PRIMARY KEY AUTOINCREMENT, fulltext VARCHAR, entityType INTEGER, entityTypeId INTEGER, level INTEGER);
CREATE TABLE LocationDetails (locationDetailId INTEGER PRIMARY KEY AUTOINCREMENT, city VARCHAR, country VARCHAR, displayName VARCHAR, geoname VARCHAR, region VARCHAR, street VARCHAR, address VARCHAR);
CREATE TABLE Medias (mediaId INTEGER PRIMARY KEY AUTOINCREMENT, mediaServerId INTEGER, coordinateId INTEGER, mediaType INTEGER, publishedDate VARCHAR, title VARCHAR, description VARCHAR, duration SMALLINT, url VARCHAR, largePicture VARCHAR, mediumPicture VARCHAR, smallPicture VARCHAR, captureTime VARCHAR, source INTEGER, entityType INTEGER, entityTypeId INTEGER);
CREATE TABLE Neighbourhoods (neighbourhoodId INTEGER, name VARCHAR, polygonPoints BLOB, PRIMARY KEY (neighbourhoodId));
CREATE TABLE Partners (partnerId INTEGER, name VARCHAR, logoUrl VARCHAR, website VARCHAR, PRIMARY KEY (partnerId));
CREATE TABLE PointOfInterests (pointOfInterestId INTEGER PRIMARY KEY AUTOINCREMENT, pointOfInterestServerId INTEGER, description VARCHAR, name VARCHAR, numReviews INTEGER NOT NULL, phoneNumber VARCHAR, minPrice DOUBLE PRECISION, maxPrice DOUBLE PRECISION, ranking INTEGER, rating DOUBLE PRECISION, website VARCHAR, subcategory VARCHAR, pointOfInterestType INTEGER NOT NULL, locationDetailId INTEGER, hotelClass SMALLINT, latitude DOUBLE PRECISION, longitude DOUBLE PRECISION, ratingHistogramId INTEGER);
CREATE TABLE PointOfInterestsAmenities (pointOfInterestAmenityId INTEGER PRIMARY KEY AUTOINCREMENT, amenityId INTEGER, pointOfInterestServerId INTEGER);
CREATE TABLE PointOfInterestsAttractionTypes (pointOfInterestServerId INTEGER, attractionTypeId INTEGER, pointOfInterestAttractionTypeId INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE PointOfInterestsBookableExperiences (pointOfInterestBookableId INTEGER PRIMARY KEY AUTOINCREMENT, bookableId INTEGER, pointOfInterestServerId INTEGER);
CREATE TABLE PointOfInterestsCuisines (pointOfInterestCuisineId INTEGER PRIMARY KEY AUTOINCREMENT, pointOfInterestServerId INTEGER, cuisineId INTEGER);
CREATE TABLE PointOfInterestsNeighbourhoods (pointOfInterestNeighbourhoodId INTEGER PRIMARY KEY AUTOINCREMENT, neighbourhoodId INTEGER, pointOfInterestServerId INTEGER);
CREATE TABLE RatingHistograms (ratingHistogramId INTEGER PRIMARY KEY AUTOINCREMENT, numExcellent INTEGER, numVeryGood INTEGER, numAverage INTEGER, numPoor INTEGER, numTerrible INTEGER);
CREATE TABLE RecentKeywordContexts (entityType INTEGER, entityTypeId INTEGER, recentLogDate VARCHAR, PRIMARY KEY (entityTypeId));
CREATE TABLE Recents (recentId INTEGER PRIMARY KEY AUTOINCREMENT, recentEntityTypeId INTEGER, recentEntityType INTEGER, recentLogDate VARCHAR, distance INTEGER, poiDetailViewCount INTEGER, reviewViewCount INTEGER, mapViewCount INTEGER, callCount INTEGER, pointMeThereViewCount INTEGER, saveCount INTEGER, bookCount INTEGER, arrivingCount INTEGER, checkInCount INTEGER);
CREATE TABLE Reviews (reviewId INTEGER, publishedDate VARCHAR, rating SMALLINT, text VARCHAR, title VARCHAR, pointOfInterestServerId INTEGER, userId VARCHAR, PRIMARY KEY (reviewId));
CREATE TABLE Shares (shareId INTEGER PRIMARY KEY AUTOINCREMENT, serverResponseId VARCHAR, publishDate VARCHAR, shareType INTEGER, shareEntityType INTEGER, shareEntityId INTEGER, status INTEGER);
CREATE TABLE TourStopTypes (tourStopTypeId INTEGER, name VARCHAR, PRIMARY KEY (tourStopTypeId));
CREATE TABLE TourStops (tourStopId INTEGER, stopLevel INTEGER, overview VARCHAR, title VARCHAR, pointOfInterestServerId INTEGER, tourId INTEGER, tourStopTypeId INTEGER, position INTEGER, latitude DOUBLE PRECISION, longitude DOUBLE PRECISION, PRIMARY KEY (tourStopId));
CREATE TABLE Tours (tourId INTEGER, title VARCHAR, overview VARCHAR, rating DOUBLE PRECISION, ratingVotes INTEGER, ranking INTEGER, duration INTEGER, length DOUBLE PRECISION, latitude DOUBLE PRECISION, longitude DOUBLE PRECISION, tips VARCHAR, copyright VARCHAR, partnerId INTEGER, PRIMARY KEY (tourId));
CREATE TABLE Tracks (trackId INTEGER, length DOUBLE PRECISION, hexColor VARCHAR, encodedTrackId INTEGER, tourId INTEGER, position INTEGER, PRIMARY KEY (trackId));
CREATE TABLE TransitLines (lineId INTEGER, name VARCHAR, iconUrl VARCHAR, icon BLOB, localName VARCHAR, operator VARCHAR, color VARCHAR, type INTEGER, PRIMARY KEY (lineId));
CREATE TABLE TransitStops (stopId INTEGER, name VARCHAR, latitude DOUBLE PRECISION, longitude DOUBLE PRECISION, localName VARCHAR, PRIMARY KEY (stopId));
CREATE TABLE TransitStopsLines (stopLineId INTEGER PRIMARY KEY AUTOINCREMENT, stopId INTEGER, lineId INTEGER);
CREATE TABLE TripIdeaSections (tripIdeaSectionId INTEGER, tripIdeaId INTEGER, title VARCHAR, position INTEGER, PRIMARY KEY (tripIdeaSectionId));
CREATE TABLE TripIdeaSectionsPointOfInterests (tripIdeaSectionPointOfInterestId INTEGER PRIMARY KEY AUTOINCREMENT, tripIdeaSectionId INTEGER, pointOfInterestServerId INTEGER, position INTEGER);
CREATE TABLE TripIdeas (tripIdeaId INTEGER, title VARCHAR, overview VARCHAR, position INTEGER, mediaId INTEGER, PRIMARY KEY (tripIdeaId));
CREATE TABLE UserReviews (userReviewId INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR, text VARCHAR, dateOfVisit VARCHAR, visitType VARCHAR, rating SMALLINT, status INTEGER, entityType INTEGER, entityTypeId INTEGER, userReviewDate VARCHAR, userId VARCHAR);
CREATE TABLE Users (userId VARCHAR, username VARCHAR, PRIMARY KEY (userId));
CREATE TABLE WikipediaArticles (wikipediaArticleId INTEGER PRIMARY KEY AUTOINCREMENT, pointOfInterestServerId INTEGER, overview VARCHAR, url VARCHAR);

INSERT INTO CityStats (cityStatId, numRestaurants, numHotels, numAttractions, numSelfGuidedTours, numGuidedTours, numBookableGuidedTours, numTransitLines, numNeighbourhoods, numTripIdeas) VALUES
  (1, 9, 7, 21, 2, 4, 3, 5, 7, 2);

INSERT INTO LocationDetails (locationDetailId, city, country, displayName, geoname, region, street, address) VALUES
  (1, 'Tokyo', 'Japan', 'Park Hyatt Tokyo, Shinjuku', 'Shinjuku', 'Tokyo', '3-7-1-2 Nishi-Shinjuku', '3-7-1-2 Nishi-Shinjuku, Shinjuku, Tokyo, Japan'),
  (2, 'Tokyo', 'Japan', 'Hotel Gracery Shinjuku, Shinjuku', 'Shinjuku', 'Tokyo', '1-19-1 Kabukicho', '1-19-1 Kabukicho, Shinjuku, Tokyo, Japan'),
  (3, 'Tokyo', 'Japan', 'The Peninsula Tokyo, Chiyoda', 'Chiyoda', 'Tokyo', '1-8-1 Yurakucho', '1-8-1 Yurakucho, Chiyoda, Tokyo, Japan'),
  (4, 'Tokyo', 'Japan', 'Tokyo Station Hotel, Chiyoda', 'Chiyoda', 'Tokyo', '1-9-1 Marunouchi', '1-9-1 Marunouchi, Chiyoda, Tokyo, Japan'),
  (5, 'Tokyo', 'Japan', 'Richmond Hotel Asakusa, Taito', 'Taito', 'Tokyo', '2-7-29 Asakusa', '2-7-29 Asakusa, Taito, Tokyo, Japan'),
  (6, 'Tokyo', 'Japan', 'Shibuya Excel Hotel Tokyu, Shibuya', 'Shibuya', 'Tokyo', '1-12-2 Dogenzaka', '1-12-2 Dogenzaka, Shibuya, Tokyo, Japan'),
  (7, 'Tokyo', 'Japan', 'Sakura Hostel Ikebukuro, Toshima', 'Toshima', 'Tokyo', '2-40-7 Ikebukuro', '2-40-7 Ikebukuro, Toshima, Tokyo, Japan'),
  (8, 'Tokyo', 'Japan', 'Sukiyabashi Jiro Honten, Chuo', 'Chuo', 'Tokyo', '4-2-15 Ginza', '4-2-15 Ginza, Chuo, Tokyo, Japan'),
  (9, 'Tokyo', 'Japan', 'Ichiran Shibuya, Shibuya', 'Shibuya', 'Tokyo', '1-22-7 Jinnan', '1-22-7 Jinnan, Shibuya, Tokyo, Japan'),
  (10, 'Tokyo', 'Japan', 'Tsunahachi Shinjuku, Shinjuku', 'Shinjuku', 'Tokyo', '3-31-8 Shinjuku', '3-31-8 Shinjuku, Shinjuku, Tokyo, Japan'),
  (11, 'Tokyo', 'Japan', 'Birdland Ginza, Chuo', 'Chuo', 'Tokyo', '4-2-15 Ginza', '4-2-15 Ginza, Chuo, Tokyo, Japan'),
  (12, 'Tokyo', 'Japan', 'Kanda Matsuya, Chiyoda', 'Chiyoda', 'Tokyo', '1-13 Kanda Sudacho', '1-13 Kanda Sudacho, Chiyoda, Tokyo, Japan'),
  (13, 'Tokyo', 'Japan', 'Daikokuya Tempura, Taito', 'Taito', 'Tokyo', '1-38-10 Asakusa', '1-38-10 Asakusa, Taito, Tokyo, Japan'),
  (14, 'Tokyo', 'Japan', 'L''Atelier de Joel Robuchon, Minato', 'Minato', 'Tokyo', '6-10-1 Roppongi', '6-10-1 Roppongi, Minato, Tokyo, Japan'),
  (15, 'Tokyo', 'Japan', 'Gonpachi Nishi-Azabu, Minato', 'Minato', 'Tokyo', '1-13-11 Nishi-Azabu', '1-13-11 Nishi-Azabu, Minato, Tokyo, Japan'),
  (16, 'Tokyo', 'Japan', 'Ueno Yabu Soba, Taito', 'Taito', 'Tokyo', '6-9-16 Ueno', '6-9-16 Ueno, Taito, Tokyo, Japan'),
  (17, 'Tokyo', 'Japan', 'Senso-ji Temple, Taito', 'Taito', 'Tokyo', '2-3-1 Asakusa', '2-3-1 Asakusa, Taito, Tokyo, Japan'),
  (18, 'Tokyo', 'Japan', 'Meiji Jingu, Shibuya', 'Shibuya', 'Tokyo', '1-1 Yoyogi Kamizonocho', '1-1 Yoyogi Kamizonocho, Shibuya, Tokyo, Japan'),
  (19, 'Tokyo', 'Japan', 'Tokyo Skytree, Sumida', 'Sumida', 'Tokyo', '1-1-2 Oshiage', '1-1-2 Oshiage, Sumida, Tokyo, Japan'),
  (20, 'Tokyo', 'Japan', 'Tokyo Tower, Minato', 'Minato', 'Tokyo', '4-2-8 Shibakoen', '4-2-8 Shibakoen, Minato, Tokyo, Japan'),
  (21, 'Tokyo', 'Japan', 'Tokyo National Museum, Taito', 'Taito', 'Tokyo', '13-9 Uenokoen', '13-9 Uenokoen, Taito, Tokyo, Japan'),
  (22, 'Tokyo', 'Japan', 'Mori Art Museum, Minato', 'Minato', 'Tokyo', '6-10-1 Roppongi', '6-10-1 Roppongi, Minato, Tokyo, Japan'),
  (23, 'Tokyo', 'Japan', 'Shinjuku Gyoen National Garden, Shinjuku', 'Shinjuku', 'Tokyo', '11 Naitomachi', '11 Naitomachi, Shinjuku, Tokyo, Japan'),
  (24, 'Tokyo', 'Japan', 'Ueno Park, Taito', 'Taito', 'Tokyo', 'Uenokoen', 'Uenokoen, Taito, Tokyo, Japan'),
  (25, 'Tokyo', 'Japan', 'Imperial Palace East Gardens, Chiyoda', 'Chiyoda', 'Tokyo', '1-1 Chiyoda', '1-1 Chiyoda, Chiyoda, Tokyo, Japan'),
  (26, 'Tokyo', 'Japan', 'Shibuya Crossing, Shibuya', 'Shibuya', 'Tokyo', '2 Dogenzaka', '2 Dogenzaka, Shibuya, Tokyo, Japan'),
  (27, 'Tokyo', 'Japan', 'Golden Gai, Shinjuku', 'Shinjuku', 'Tokyo', '1-1 Kabukicho', '1-1 Kabukicho, Shinjuku, Tokyo, Japan'),
  (28, 'Tokyo', 'Japan', 'New York Bar, Shinjuku', 'Shinjuku', 'Tokyo', '3-7-1-2 Nishi-Shinjuku', '3-7-1-2 Nishi-Shinjuku, Shinjuku, Tokyo, Japan'),
  (29, 'Tokyo', 'Japan', 'Karaoke Kan Shibuya, Shibuya', 'Shibuya', 'Tokyo', '30-8 Udagawacho', '30-8 Udagawacho, Shibuya, Tokyo, Japan'),
  (30, 'Tokyo', 'Japan', 'Ameya-Yokocho Market, Taito', 'Taito', 'Tokyo', '4 Ueno', '4 Ueno, Taito, Tokyo, Japan'),
  (31, 'Tokyo', 'Japan', 'Ginza Mitsukoshi, Chuo', 'Chuo', 'Tokyo', '4-6-16 Ginza', '4-6-16 Ginza, Chuo, Tokyo, Japan'),
  (32, 'Tokyo', 'Japan', 'Shibuya 109, Shibuya', 'Shibuya', 'Tokyo', '2-29-1 Dogenzaka', '2-29-1 Dogenzaka, Shibuya, Tokyo, Japan'),
  (33, 'Tokyo', 'Japan', 'Nakamise Shopping Street, Taito', 'Taito', 'Tokyo', '1-36-3 Asakusa', '1-36-3 Asakusa, Taito, Tokyo, Japan'),
  (34, 'Tokyo', 'Japan', 'Tsukiji Outer Market Food Walk, Chuo', 'Chuo', 'Tokyo', '4-16-2 Tsukiji', '4-16-2 Tsukiji, Chuo, Tokyo, Japan'),
  (35, 'Tokyo', 'Japan', 'Asakusa Rickshaw Ride, Taito', 'Taito', 'Tokyo', '1-2 Asakusa', '1-2 Asakusa, Taito, Tokyo, Japan'),
  (36, 'Tokyo', 'Japan', 'Shinjuku Night Walking Tour, Shinjuku', 'Shinjuku', 'Tokyo', '1 Kabukicho', '1 Kabukicho, Shinjuku, Tokyo, Japan'),
  (37, 'Tokyo', 'Japan', 'Tokyo Free Walking Tour, Chiyoda', 'Chiyoda', 'Tokyo', '1-9-1 Marunouchi', '1-9-1 Marunouchi, Chiyoda, Tokyo, Japan');

INSERT INTO RatingHistograms (ratingHistogramId, numExcellent, numVeryGood, numAverage, numPoor, numTerrible) VALUES
  (1, 410, 120, 25, 8, 3),
  (2, 150, 160, 60, 14, 6),
  (3, 380, 90, 20, 5, 2),
  (4, 260, 110, 30, 6, 2),
  (5, 120, 140, 45, 10, 4),
  (6, 170, 150, 40, 9, 3),
  (7, 60, 70, 40, 12, 5),
  (8, 220, 40, 10, 4, 2),
  (9, 300, 260, 90, 30, 12),
  (10, 140, 120, 40, 9, 3),
  (11, 130, 50, 12, 3, 1),
  (12, 90, 80, 20, 4, 1),
  (13, 110, 130, 50, 15, 6),
  (14, 150, 60, 15, 4, 2),
  (15, 160, 170, 70, 20, 8),
  (16, 70, 75, 25, 5, 2),
  (17, 900, 400, 80, 10, 4),
  (18, 700, 350, 60, 8, 2),
  (19, 650, 420, 120, 25, 9),
  (20, 400, 380, 130, 20, 6),
  (21, 500, 300, 50, 6, 2),
  (22, 220, 180, 50, 10, 3),
  (23, 800, 300, 40, 5, 1),
  (24, 450, 400, 90, 10, 3),
  (25, 350, 260, 60, 8, 2),
  (26, 600, 420, 150, 30, 10),
  (27, 300, 260, 80, 15, 5),
  (28, 260, 120, 30, 6, 2),
  (29, 80, 110, 60, 20, 8),
  (30, 260, 240, 90, 15, 5),
  (31, 200, 160, 40, 6, 2),
  (32, 120, 150, 70, 20, 6),
  (33, 350, 300, 70, 10, 3),
  (34, 140, 40, 8, 2, 1),
  (35, 110, 50, 12, 3, 1),
  (36, 90, 45, 10, 3, 1),
  (37, 60, 40, 10, 2, 1);

INSERT INTO PointOfInterests (pointOfInterestId, pointOfInterestServerId, description, name, numReviews, phoneNumber, minPrice, maxPrice, ranking, rating, website, subcategory, pointOfInterestType, locationDetailId, hotelClass, latitude, longitude, ratingHistogramId) VALUES
  (1, 1001, 'Luxury hotel on the top floors of a Shinjuku tower, with wide city views and an indoor pool.', 'Park Hyatt Tokyo', 566, '+81 3-5322-1234', 450.0, 900.0, 1, 4.5, 'http://127.0.0.1:8765/web/1001', 'Luxury hotel', 1, 1, 5, 35.6857, 139.6907, 1),
  (2, 1002, 'Modern mid-range hotel in Kabukicho, known for the giant monster head on its terrace.', 'Hotel Gracery Shinjuku', 390, '+81 3-6833-2489', 110.0, 220.0, 2, 4.0, NULL, 'Hotel', 1, 2, 3, 35.695, 139.702, 2),
  (3, 1003, 'Elegant hotel facing the Imperial Palace gardens, a short walk from Ginza.', 'The Peninsula Tokyo', 497, '+81 3-6270-2888', 500.0, 1000.0, 3, 4.5, 'http://127.0.0.1:8765/web/1003', 'Luxury hotel', 1, 3, 5, 35.6749, 139.7612, 3),
  (4, 1004, 'Classic hotel inside the restored red-brick Tokyo Station building.', 'Tokyo Station Hotel', 408, '+81 3-5220-1111', 350.0, 700.0, 4, 4.5, NULL, 'Historic hotel', 1, 4, 5, 35.6812, 139.7649, 4),
  (5, 1005, 'Simple, clean business hotel a few steps from Senso-ji.', 'Richmond Hotel Asakusa', 319, '+81 3-5806-3155', 90.0, 160.0, 5, 4.0, NULL, 'Hotel', 1, 5, 3, 35.7128, 139.796, 5),
  (6, 1006, 'Hotel above Shibuya Mark City with direct access to the station.', 'Shibuya Excel Hotel Tokyu', 372, '+81 3-5457-0109', 200.0, 350.0, 6, 4.5, NULL, 'Hotel', 1, 6, 4, 35.6582, 139.7016, 6),
  (7, 1007, 'Budget hostel with shared and private rooms near Ikebukuro Station.', 'Sakura Hostel Ikebukuro', 187, '+81 3-3971-2237', 40.0, 80.0, 7, 4.0, NULL, 'Hostel', 1, 7, 2, 35.7301, 139.709, 7),
  (8, 2001, 'Tiny counter sushi bar in a Ginza basement serving a set course of nigiri.', 'Sukiyabashi Jiro Honten', 276, '+81 3-3535-3600', 250.0, 400.0, 1, 4.5, NULL, 'Sushi', 2, 8, NULL, 35.6721, 139.7638, 8),
  (9, 2002, 'Tonkotsu ramen eaten in single booths, open around the clock.', 'Ichiran Shibuya', 692, '+81 3-3463-3667', 8.0, 12.0, 2, 4.0, NULL, 'Ramen', 2, 9, NULL, 35.661, 139.701, 9),
  (10, 2003, 'Long-running tempura house frying seafood and vegetables to order.', 'Tsunahachi Shinjuku', 312, '+81 3-3352-1012', 15.0, 35.0, 3, 4.0, NULL, 'Tempura', 2, 10, NULL, 35.6916, 139.704, 10),
  (11, 2004, 'Yakitori counter grilling every part of the chicken over charcoal.', 'Birdland Ginza', 196, '+81 3-5250-1081', 60.0, 120.0, 4, 4.5, NULL, 'Yakitori', 2, 11, NULL, 35.6717, 139.764, 11),
  (12, 2005, 'Old wooden soba shop serving hand-made buckwheat noodles.', 'Kanda Matsuya', 195, '+81 3-3251-1556', 8.0, 15.0, 5, 4.5, NULL, 'Soba', 2, 12, NULL, 35.6955, 139.769, 12),
  (13, 2006, 'Asakusa tempura restaurant famous for its dark tendon rice bowls.', 'Daikokuya Tempura', 311, '+81 3-3844-1111', 15.0, 30.0, 6, 4.0, NULL, 'Tempura', 2, 13, NULL, 35.7124, 139.7953, 13),
  (14, 2007, 'French cooking served at a counter around an open kitchen in Roppongi Hills.', 'L''Atelier de Joel Robuchon', 231, '+81 3-5772-7500', 80.0, 200.0, 7, 4.5, 'http://127.0.0.1:8765/web/2007', 'French', 2, 14, NULL, 35.6604, 139.7292, 14),
  (15, 2008, 'Big wooden izakaya with skewers, soba and a lively dining hall.', 'Gonpachi Nishi-Azabu', 428, '+81 3-5771-0170', 20.0, 50.0, 8, 4.0, NULL, 'Izakaya', 2, 15, NULL, 35.6578, 139.7237, 15),
  (16, 2009, 'Soba restaurant near Ameyoko with tempura and seasonal noodles.', 'Ueno Yabu Soba', 177, '+81 3-3831-4728', 10.0, 20.0, 9, 4.0, NULL, 'Soba', 2, 16, NULL, 35.7095, 139.7745, 16),
  (17, 3001, 'Tokyo''s oldest Buddhist temple, reached through the Kaminarimon gate and Nakamise street.', 'Senso-ji Temple', 1394, '+81 3-3842-0181', NULL, NULL, 1, 4.5, NULL, 'Religious Sites', 4, 17, NULL, 35.7148, 139.7967, 17),
  (18, 3002, 'Shinto shrine set in a large forest between Harajuku and Yoyogi.', 'Meiji Jingu', 1120, '+81 3-3379-5511', NULL, NULL, 2, 4.5, NULL, 'Religious Sites', 4, 18, NULL, 35.6764, 139.6993, 18),
  (19, 3003, 'The tallest tower in Japan, with two observation decks over the city.', 'Tokyo Skytree', 1224, '+81 570-55-0634', 20.0, 30.0, 3, 4.5, NULL, 'Observation Decks & Towers', 2052, 19, NULL, 35.7101, 139.8107, 19),
  (20, 3004, 'Red and white lattice tower from 1958 with a main deck and a top deck.', 'Tokyo Tower', 936, '+81 3-3433-5111', 10.0, 30.0, 4, 4.0, NULL, 'Observation Decks & Towers', 4, 20, NULL, 35.6586, 139.7454, 20),
  (21, 3005, 'The oldest and largest museum in Japan, with art and objects from across Asia.', 'Tokyo National Museum', 858, '+81 50-5541-8600', 10.0, 10.0, 5, 4.5, NULL, 'History Museums', 4, 21, NULL, 35.7188, 139.7765, 21),
  (22, 3006, 'Contemporary art museum on the 53rd floor of Roppongi Hills Mori Tower.', 'Mori Art Museum', 463, '+81 50-5541-8600', 15.0, 20.0, 6, 4.5, NULL, 'Art Museums', 4, 22, NULL, 35.6605, 139.7292, 22),
  (23, 3007, 'Large garden mixing Japanese, English and French styles, loved for cherry blossoms.', 'Shinjuku Gyoen National Garden', 1146, '+81 3-3350-0151', 4.0, 4.0, 7, 4.5, NULL, 'Gardens', 4, 23, NULL, 35.6852, 139.7081, 23),
  (24, 3008, 'Wide public park with museums, a zoo, a pond and many cherry trees.', 'Ueno Park', 953, NULL, NULL, NULL, 8, 4.5, NULL, 'Parks', 4, 24, NULL, 35.7148, 139.7734, 24),
  (25, 3009, 'Free gardens on the grounds of the old Edo Castle, with stone walls and moats.', 'Imperial Palace East Gardens', 680, '+81 3-3213-1111', NULL, NULL, 9, 4.5, NULL, 'Gardens', 4, 25, NULL, 35.6852, 139.7528, 25),
  (26, 3010, 'The famous scramble crossing in front of Shibuya Station.', 'Shibuya Crossing', 1210, NULL, NULL, NULL, 10, 4.5, NULL, 'Points of Interest & Landmarks', 4, 26, NULL, 35.6595, 139.7005, 26),
  (27, 4001, 'Narrow lanes packed with tiny bars, each seating only a handful of people.', 'Golden Gai', 660, NULL, NULL, NULL, 11, 4.5, NULL, 'Bars & Clubs', 8192, 27, NULL, 35.694, 139.7046, 27),
  (28, 4002, 'Jazz bar on the 52nd floor of the Park Hyatt with night views of Shinjuku.', 'New York Bar', 418, '+81 3-5323-3458', 30.0, 80.0, 12, 4.5, NULL, 'Bars & Clubs', 8192, 28, NULL, 35.6856, 139.6909, 28),
  (29, 4003, 'Multi-floor karaoke parlour with private rooms by the hour.', 'Karaoke Kan Shibuya', 278, '+81 3-3462-0785', 10.0, 30.0, 13, 4.0, NULL, 'Karaoke Bars', 8192, 29, NULL, 35.6605, 139.6985, 29),
  (30, 5001, 'Busy street market under the train tracks selling food, clothes and snacks.', 'Ameya-Yokocho Market', 610, NULL, NULL, NULL, 14, 4.0, NULL, 'Flea & Street Markets', 4096, 30, NULL, 35.71, 139.7745, 30),
  (31, 5002, 'Flagship department store on the main Ginza crossing, with a large food hall.', 'Ginza Mitsukoshi', 408, '+81 3-3562-1111', NULL, NULL, 15, 4.5, NULL, 'Department Stores', 4096, 31, NULL, 35.6713, 139.7657, 31),
  (32, 5003, 'Fashion building of small shops aimed at young shoppers.', 'Shibuya 109', 366, '+81 3-3477-5111', NULL, NULL, 16, 4.0, NULL, 'Shopping Malls', 4096, 32, NULL, 35.6595, 139.6988, 32),
  (33, 5004, 'Old shopping lane leading to Senso-ji, with snacks and souvenirs.', 'Nakamise Shopping Street', 733, NULL, NULL, NULL, 17, 4.5, NULL, 'Flea & Street Markets', 4096, 33, NULL, 35.7118, 139.7964, 33),
  (34, 6001, 'Three-hour guided walk tasting seafood, omelette and tea in the outer market.', 'Tsukiji Outer Market Food Walk', 191, NULL, 80.0, 120.0, 1, 4.5, NULL, 'Food Tours', 2056, 34, NULL, 35.6654, 139.7707, 34),
  (35, 6002, 'Ride through the old streets of Asakusa in a rickshaw pulled by a guide.', 'Asakusa Rickshaw Ride', 176, NULL, 40.0, 90.0, 2, 4.5, NULL, 'Walking Tours', 2056, 35, NULL, 35.711, 139.7966, 35),
  (36, 6003, 'Evening walk through the neon streets, alleys and bars of Shinjuku.', 'Shinjuku Night Walking Tour', 149, NULL, 50.0, 70.0, 3, 4.5, NULL, 'Walking Tours', 2056, 36, NULL, 35.6938, 139.7034, 36),
  (37, 6004, 'Volunteer-led walk from Tokyo Station to the Imperial Palace.', 'Tokyo Free Walking Tour', 113, NULL, NULL, NULL, NULL, 4.5, NULL, 'Walking Tours', 8, 37, NULL, 35.6812, 139.7671, 37);

INSERT INTO Cuisines (cuisineId, name) VALUES
  (1, 'Japanese'),
  (2, 'Sushi'),
  (3, 'Ramen'),
  (4, 'Tempura'),
  (5, 'Yakitori'),
  (6, 'Soba'),
  (7, 'Izakaya'),
  (8, 'French'),
  (9, 'Cafe'),
  (10, 'Vegetarian');

INSERT INTO PointOfInterestsCuisines (pointOfInterestCuisineId, pointOfInterestServerId, cuisineId) VALUES
  (1, 2001, 2),
  (2, 2001, 1),
  (3, 2002, 3),
  (4, 2002, 1),
  (5, 2003, 4),
  (6, 2003, 1),
  (7, 2004, 5),
  (8, 2004, 1),
  (9, 2005, 6),
  (10, 2005, 1),
  (11, 2006, 4),
  (12, 2006, 1),
  (13, 2007, 8),
  (14, 2008, 7),
  (15, 2008, 5),
  (16, 2008, 1),
  (17, 2009, 6),
  (18, 2009, 1);

INSERT INTO Amenities (amenityId, name) VALUES
  (1, 'Free high-speed internet'),
  (2, 'Restaurant'),
  (3, 'Fitness center'),
  (4, 'Swimming pool'),
  (5, 'Shuttle bus service'),
  (6, 'Room service'),
  (7, 'Bar/Lounge'),
  (8, 'Business center');

INSERT INTO PointOfInterestsAmenities (pointOfInterestAmenityId, amenityId, pointOfInterestServerId) VALUES
  (1, 1, 1001),
  (2, 2, 1001),
  (3, 3, 1001),
  (4, 4, 1001),
  (5, 6, 1001),
  (6, 7, 1001),
  (7, 8, 1001),
  (8, 1, 1002),
  (9, 2, 1002),
  (10, 8, 1002),
  (11, 1, 1003),
  (12, 2, 1003),
  (13, 3, 1003),
  (14, 4, 1003),
  (15, 6, 1003),
  (16, 7, 1003),
  (17, 8, 1003),
  (18, 1, 1004),
  (19, 2, 1004),
  (20, 3, 1004),
  (21, 6, 1004),
  (22, 7, 1004),
  (23, 8, 1004),
  (24, 1, 1005),
  (25, 8, 1005),
  (26, 1, 1006),
  (27, 2, 1006),
  (28, 7, 1006),
  (29, 8, 1006),
  (30, 1, 1007);

INSERT INTO AttractionTypeCategories (attractionTypeCategoryId, name) VALUES
  (20, 'Nightlife'),
  (25, 'Tours'),
  (26, 'Shopping'),
  (47, 'Sights & Landmarks'),
  (49, 'Museums'),
  (57, 'Nature & Parks');

INSERT INTO AttractionTypes (attractionTypeId, attractionTypeCategoryId, name) VALUES
  (101, 47, 'Religious Sites'),
  (102, 47, 'Observation Decks & Towers'),
  (103, 47, 'Points of Interest & Landmarks'),
  (104, 49, 'Art Museums'),
  (105, 49, 'History Museums'),
  (106, 57, 'Parks'),
  (107, 57, 'Gardens'),
  (201, 20, 'Bars & Clubs'),
  (202, 20, 'Karaoke Bars'),
  (251, 25, 'Walking Tours'),
  (252, 25, 'Food Tours'),
  (253, 25, 'Boat Tours'),
  (261, 26, 'Shopping Malls'),
  (262, 26, 'Flea & Street Markets'),
  (263, 26, 'Department Stores');

INSERT INTO PointOfInterestsAttractionTypes (pointOfInterestServerId, attractionTypeId, pointOfInterestAttractionTypeId) VALUES
  (3001, 101, 1),
  (3002, 101, 2),
  (3003, 102, 3),
  (3004, 102, 4),
  (3004, 103, 5),
  (3005, 105, 6),
  (3006, 104, 7),
  (3007, 107, 8),
  (3007, 106, 9),
  (3008, 106, 10),
  (3009, 107, 11),
  (3009, 103, 12),
  (3010, 103, 13),
  (4001, 201, 14),
  (4002, 201, 15),
  (4003, 202, 16),
  (5001, 262, 17),
  (5002, 263, 18),
  (5003, 261, 19),
  (5004, 262, 20),
  (6001, 252, 21),
  (6002, 251, 22),
  (6003, 251, 23),
  (6004, 251, 24);

INSERT INTO Neighbourhoods (neighbourhoodId, name, polygonPoints) VALUES
  (1, 'Shinjuku', X'ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A6578700000000777040000000773720020636F6D2E616E64726F69642E6C69622E6D61702E6F736D2E47656F506F696E74000000000000000102000249000B6D4C61746974756465453649000C6D4C6F6E676974756465453678700220BD20085382047371007E00020220BF140853BE907371007E00020220AD800853D40C7371007E000202208E400853D6007371007E0002022078C40853CE307371007E0002022076D0085387E07371007E0002022092280853784078'),
  (2, 'Shibuya', X'ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A6578700000000777040000000773720020636F6D2E616E64726F69642E6C69622E6D61702E6F736D2E47656F506F696E74000000000000000102000249000B6D4C61746974756465453649000C6D4C6F6E676974756465453678700220402008538DBC7371007E000202203E2C0853B6C07371007E0002022030800853CE307371007E0002022009700853D0247371007E0002021FF9D00853B2D87371007E0002021FFDB808538FB07371007E0002022020E0085385EC78'),
  (3, 'Ginza', X'ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A6578700000000677040000000673720020636F6D2E616E64726F69642E6C69622E6D61702E6F736D2E47656F506F696E74000000000000000102000249000B6D4C61746974756465453649000C6D4C6F6E676974756465453678700220673008548F8C7371007E0002022063480854B0C07371007E000202204FC00854C2547371007E0002022038500854BE6C7371007E000202203A44085499507371007E000202204FC008548BA478'),
  (4, 'Asakusa', X'ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A6578700000000677040000000673720020636F6D2E616E64726F69642E6C69622E6D61702E6F736D2E47656F506F696E74000000000000000102000249000B6D4C61746974756465453649000C6D4C6F6E6769747564654536787002210B40085500D47371007E00020221094C08552DC07371007E00020220F3D008553B6C7371007E00020220D490085537847371007E00020220D684085506B07371007E00020220EFE80854FAF878'),
  (5, 'Roppongi', X'ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A6578700000000677040000000673720020636F6D2E616E64726F69642E6C69622E6D61702E6F736D2E47656F506F696E74000000000000000102000249000B6D4C61746974756465453649000C6D4C6F6E6769747564654536787002204408085402EC7371007E000202204214085428087371007E000202203468085443607371007E00020220171C0854416C7371007E0002022015280853FF047371007E0002022028B00853F73478'),
  (6, 'Ueno', X'ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A6578700000000677040000000673720020636F6D2E616E64726F69642E6C69622E6D61702E6F736D2E47656F506F696E74000000000000000102000249000B6D4C61746974756465453649000C6D4C6F6E67697475646545367870022113100854B2B47371007E00020221111C0854DBB87371007E00020220FBA00854E9647371007E00020220D4900854E57C7371007E00020220D6840854B8907371007E00020220F3D00854ACD878'),
  (7, 'Marunouchi', X'ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A6578700000000677040000000673720020636F6D2E616E64726F69642E6C69622E6D61702E6F736D2E47656F506F696E74000000000000000102000249000B6D4C61746974756465453649000C6D4C6F6E676974756465453678700220828808548BA47371007E0002022082880854B0C07371007E000202206F000854BA847371007E000202205F600854B4A87371007E000202205F6008548D987371007E0002022072E8085485C878');

INSERT INTO PointOfInterestsNeighbourhoods (pointOfInterestNeighbourhoodId, neighbourhoodId, pointOfInterestServerId) VALUES
  (1, 1, 1001),
  (2, 1, 1002),
  (3, 3, 1003),
  (4, 7, 1004),
  (5, 4, 1005),
  (6, 2, 1006),
  (7, 3, 2001),
  (8, 2, 2002),
  (9, 1, 2003),
  (10, 3, 2004),
  (11, 4, 2006),
  (12, 5, 2007),
  (13, 5, 2008),
  (14, 6, 2009),
  (15, 4, 3001),
  (16, 6, 3005),
  (17, 5, 3006),
  (18, 1, 3007),
  (19, 6, 3008),
  (20, 2, 3010),
  (21, 1, 4001),
  (22, 1, 4002),
  (23, 2, 4003),
  (24, 6, 5001),
  (25, 3, 5002),
  (26, 2, 5003),
  (27, 4, 5004),
  (28, 4, 6002),
  (29, 1, 6003),
  (30, 7, 6004);

INSERT INTO BookableExperiences (bookableId, bookableServerId, name, url, bookableEntityType, partnerId) VALUES
  (1, 9001, 'Tsukiji Outer Market Food Walk', 'http://127.0.0.1:8765/book/9001', 2056, 0),
  (2, 9002, 'Asakusa Rickshaw Ride', 'http://127.0.0.1:8765/book/9002', 2056, NULL),
  (3, 9003, 'Shinjuku Night Walking Tour', 'http://127.0.0.1:8765/book/9003', 2056, 0),
  (4, 9004, 'Tokyo Skytree Admission Ticket', 'http://127.0.0.1:8765/book/9004', 2052, 0),
  (5, 9005, 'Table Reservation', 'http://127.0.0.1:8765/book/9005', 2, NULL),
  (6, 9006, 'Tokyo Stays', 'http://127.0.0.1:8765/rates/tokyo-stays/1001', 1, NULL),
  (7, 9007, 'Japan Rooms', 'http://127.0.0.1:8765/rates/japan-rooms/1001', 1, NULL),
  (8, 9008, 'Tokyo Stays', 'http://127.0.0.1:8765/rates/tokyo-stays/1003', 1, NULL),
  (9, 9009, 'Tokyo Stays', 'http://127.0.0.1:8765/rates/tokyo-stays/1004', 1, NULL),
  (10, 9010, 'Tokyo Stays', 'http://127.0.0.1:8765/rates/tokyo-stays/1006', 1, NULL);

INSERT INTO PointOfInterestsBookableExperiences (pointOfInterestBookableId, bookableId, pointOfInterestServerId) VALUES
  (1, 1, 6001),
  (2, 2, 6002),
  (3, 3, 6003),
  (4, 4, 3003),
  (5, 5, 2007),
  (6, 5, 2001),
  (7, 6, 1001),
  (8, 8, 1003),
  (9, 9, 1004),
  (10, 10, 1006),
  (11, 7, 1001);

INSERT INTO Users (userId, username) VALUES
  ('TA_kenji_t', 'kenji_t'),
  ('TA_travelling_anna', 'travelling_anna'),
  ('TA_mike_w', 'mike_w'),
  ('TA_backpack_lee', 'backpack_lee'),
  ('TA_foodie_sam', 'foodie_sam');

INSERT INTO Reviews (reviewId, publishedDate, rating, text, title, pointOfInterestServerId, userId) VALUES
  (700001, '2012-02-04 10:30:00', 5, 'Huge room, quiet floors and the view from the pool was worth every yen.', 'Calm above the city', 1001, 'TA_kenji_t'),
  (700002, '2012-03-07 11:30:00', 4, 'Service was perfect. Breakfast is expensive but very good.', 'Great bar, pricey', 1001, 'TA_travelling_anna'),
  (700003, '2012-04-10 10:30:00', 4, 'Small room but spotless, and the temple is two minutes away.', 'Good base for Asakusa', 1005, 'TA_mike_w'),
  (700004, '2012-05-13 10:30:00', 3, 'Fine for a few nights. Staff helped us plan day trips.', 'Cheap and friendly', 1007, 'TA_backpack_lee'),
  (700005, '2012-06-16 10:30:00', 5, 'Twenty pieces of nigiri in half an hour, each one better than the last.', 'Once in a lifetime', 2001, 'TA_foodie_sam'),
  (700006, '2012-07-19 11:30:00', 4, 'Amazing fish, but the meal is very quick and there is no menu.', 'Fast and strict', 2001, 'TA_travelling_anna'),
  (700007, '2012-08-22 10:30:00', 5, 'Ordering on a paper form is easy and the broth is rich.', 'Ramen at 3am', 2002, 'TA_mike_w'),
  (700008, '2012-09-25 11:30:00', 3, 'Tasty but we waited forty minutes on a Saturday.', 'Long queue', 2002, 'TA_kenji_t'),
  (700009, '2012-01-01 10:30:00', 4, 'The tendon sauce is dark and sweet. Go early to avoid the line.', 'Heavy but good', 2006, 'TA_backpack_lee'),
  (700010, '2012-02-04 10:30:00', 4, 'Big room, good skewers and a lively crowd.', 'Fun evening', 2008, 'TA_foodie_sam'),
  (700011, '2012-03-07 10:30:00', 5, 'Come before 8am to see the temple without the crowds.', 'Beautiful in the morning', 3001, 'TA_kenji_t'),
  (700012, '2012-04-10 11:30:00', 4, 'Nakamise is crowded, the main hall is lovely.', 'Busy but worth it', 3001, 'TA_travelling_anna'),
  (700013, '2012-05-13 12:30:00', 5, 'The buildings are lit up after dark and it is very peaceful.', 'Lanterns at night', 3001, 'TA_mike_w'),
  (700014, '2012-06-16 10:30:00', 5, 'A quiet walk under tall trees right next to Harajuku.', 'Forest in the city', 3002, 'TA_foodie_sam'),
  (700015, '2012-07-19 10:30:00', 5, 'We could see Mount Fuji from the upper deck.', 'Clear day views', 3003, 'TA_backpack_lee'),
  (700016, '2012-08-22 11:30:00', 3, 'Tickets sold out on the day, buy them online.', 'Book ahead', 3003, 'TA_kenji_t'),
  (700017, '2012-09-25 10:30:00', 5, 'Swords, armour and screens. Plan several hours.', 'Half a day at least', 3005, 'TA_travelling_anna'),
  (700018, '2012-01-01 10:30:00', 4, 'Some bars charge a seat fee, but it is a unique place.', 'Tiny bars', 4001, 'TA_mike_w'),
  (700019, '2012-02-04 10:30:00', 4, 'Fresh fruit on sticks and cheap seafood bowls.', 'Snack heaven', 5001, 'TA_foodie_sam'),
  (700020, '2012-03-07 10:30:00', 5, 'Our guide knew every stall owner. We ate far too much.', 'Best food tour', 6001, 'TA_travelling_anna');

INSERT INTO WikipediaArticles (wikipediaArticleId, pointOfInterestServerId, overview, url) VALUES
  (1, 3001, '<p><b>Senso-ji</b> is an ancient Buddhist temple in Asakusa. Founded in the 7th century, it is the oldest temple in Tokyo.</p>', 'http://127.0.0.1:8765/wiki/Senso-ji'),
  (2, 3002, '<p><b>Meiji Shrine</b> is a Shinto shrine dedicated to Emperor Meiji and Empress Shoken, completed in 1920.</p>', 'http://127.0.0.1:8765/wiki/Meiji_Shrine'),
  (3, 3003, '<p><b>Tokyo Skytree</b> is a broadcasting and observation tower in Sumida, 634 metres tall, opened in 2012.</p>', 'http://127.0.0.1:8765/wiki/Tokyo_Skytree');

INSERT INTO Partners (partnerId, name, logoUrl, website) VALUES
  (1, 'Tokyo Walks Press', 'http://127.0.0.1:8765/photos/partner-1-logo.png', 'http://127.0.0.1:8765/partners/1');

INSERT INTO Tours (tourId, title, overview, rating, ratingVotes, ranking, duration, length, latitude, longitude, tips, copyright, partnerId) VALUES
  (7001, 'Asakusa and Ueno on Foot', '<p>A walk from the old temple town of Asakusa, past the kitchen-supply shops of Kappabashi, to the park and museums of Ueno.</p>', 4.5, 12, 1, 3, 3203.0, 35.7111, 139.7964, '<p>Start early to see Senso-ji before the crowds. The museum is closed on Mondays.</p>', 'Tokyo Walks Press', 1),
  (7002, 'Ginza to Tokyo Station Stroll', '<p>A short walk from the Kabuki-za theatre through the shops of Ginza to the red-brick Tokyo Station.</p>', 4.0, 5, 2, 2, 1462.0, 35.6695, 139.7678, '<p>Ginza main street is closed to cars on weekend afternoons.</p>', NULL, NULL);

INSERT INTO TourStopTypes (tourStopTypeId, name) VALUES
  (1, 'Landmark'),
  (2, 'Shopping street'),
  (3, 'Temple'),
  (4, 'Park'),
  (5, 'Museum');

INSERT INTO TourStops (tourStopId, stopLevel, overview, title, pointOfInterestServerId, tourId, tourStopTypeId, position, latitude, longitude) VALUES
  (71001, 0, '<p>The Thunder Gate with its giant red lantern marks the entrance to Senso-ji.</p>', 'Kaminarimon Gate', NULL, 7001, 1, 1, 35.7111, 139.7964),
  (71002, 0, '<p>Stalls selling rice crackers, sweets and souvenirs line the path to the temple.</p>', 'Nakamise Shopping Street', 5004, 7001, 2, 2, 35.7125, 139.7965),
  (71003, 0, '<p>The main hall and five-storey pagoda of Tokyo''s oldest temple.</p>', 'Senso-ji Main Hall', 3001, 7001, 3, 3, 35.7148, 139.7967),
  (71004, 1, '<p>Shops selling knives, pots and plastic food models.</p>', 'Kappabashi Kitchen Street', NULL, 7001, 2, 4, 35.7135, 139.788),
  (71005, 0, '<p>A large park with a pond, shrines and cherry trees.</p>', 'Ueno Park', 3008, 7001, 4, 5, 35.7148, 139.7734),
  (71006, 0, '<p>End the walk with Japanese art and history.</p>', 'Tokyo National Museum', 3005, 7001, 5, 6, 35.7188, 139.7765),
  (72001, 0, '<p>The home of kabuki theatre, rebuilt in 2013 behind its classic facade.</p>', 'Kabuki-za Theatre', NULL, 7002, 1, 1, 35.6695, 139.7678),
  (72002, 0, '<p>Browse the food hall in the basement of this department store.</p>', 'Ginza Mitsukoshi', 5002, 7002, 2, 2, 35.6713, 139.7657),
  (72003, 0, '<p>The restored Marunouchi building from 1914.</p>', 'Tokyo Station', 1004, 7002, 1, 3, 35.6812, 139.7649);

INSERT INTO EncodedTracks (encodedTrackId, zoomFactor, numLevels, encodedLevels, encodedPoints, elevationAndTime) VALUES
  (1, 17, 4, NULL, 'ky}xEo~ftYwGSkMg@z@fYfEb[', NULL),
  (2, 17, 4, NULL, 'kh~xE_jetYbBnd@fEf^oPnUwL_IgJkH', NULL),
  (3, 17, 4, NULL, 'kuuxEwkatYgJbLcVrI{TfE{O{J', NULL);

INSERT INTO Tracks (trackId, length, hexColor, encodedTrackId, tourId, position) VALUES
  (81001, 1216.0, '0A9D05', 1, 7001, 1),
  (81002, 1988.0, '0A9D05', 2, 7001, 2),
  (81003, 1462.0, '0A9D05', 3, 7002, 1);

INSERT INTO TripIdeas (tripIdeaId, title, overview, position, mediaId) VALUES
  (8001, 'One day in old Tokyo', 'Temples, markets and museums in the east of the city, all within walking distance.', 1, 55),
  (8002, 'A Tokyo food crawl', 'Noodles at lunch, tempura for dinner and a drink in Golden Gai.', 2, 56);

INSERT INTO TripIdeaSections (tripIdeaSectionId, tripIdeaId, title, position) VALUES
  (8101, 8001, 'Morning in Asakusa', 0),
  (8102, 8001, 'Afternoon in Ueno', 1),
  (8201, 8002, 'Lunch', 0),
  (8202, 8002, 'Dinner and drinks', 1);

INSERT INTO TripIdeaSectionsPointOfInterests (tripIdeaSectionPointOfInterestId, tripIdeaSectionId, pointOfInterestServerId, position) VALUES
  (1, 8101, 3001, 0),
  (2, 8101, 5004, 1),
  (3, 8101, 2006, 2),
  (4, 8102, 3008, 0),
  (5, 8102, 3005, 1),
  (6, 8102, 5001, 2),
  (7, 8201, 2002, 0),
  (8, 8201, 2005, 1),
  (9, 8202, 2003, 0),
  (10, 8202, 4001, 1);

INSERT INTO Medias (mediaId, mediaServerId, coordinateId, mediaType, publishedDate, title, description, duration, url, largePicture, mediumPicture, smallPicture, captureTime, source, entityType, entityTypeId) VALUES
  (1, 5001, NULL, 0, '2012-05-10 10:00:00', 'Park Hyatt Tokyo', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-1001-large.jpg', 'http://127.0.0.1:8765/photos/poi-1001-medium.jpg', 'http://127.0.0.1:8765/photos/poi-1001-small.jpg', NULL, NULL, 4, 1001),
  (2, 5002, NULL, 0, '2012-05-10 10:00:00', 'Park Hyatt Tokyo inside', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-1001-2-large.jpg', 'http://127.0.0.1:8765/photos/poi-1001-2-medium.jpg', 'http://127.0.0.1:8765/photos/poi-1001-2-small.jpg', NULL, NULL, 4, 1001),
  (3, 5003, NULL, 0, '2012-05-10 10:00:00', 'Hotel Gracery Shinjuku', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-1002-large.jpg', 'http://127.0.0.1:8765/photos/poi-1002-medium.jpg', 'http://127.0.0.1:8765/photos/poi-1002-small.jpg', NULL, NULL, 4, 1002),
  (4, 5004, NULL, 0, '2012-05-10 10:00:00', 'The Peninsula Tokyo', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-1003-large.jpg', 'http://127.0.0.1:8765/photos/poi-1003-medium.jpg', 'http://127.0.0.1:8765/photos/poi-1003-small.jpg', NULL, NULL, 4, 1003),
  (5, 5005, NULL, 0, '2012-05-10 10:00:00', 'Tokyo Station Hotel', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-1004-large.jpg', 'http://127.0.0.1:8765/photos/poi-1004-medium.jpg', 'http://127.0.0.1:8765/photos/poi-1004-small.jpg', NULL, NULL, 4, 1004),
  (6, 5006, NULL, 0, '2012-05-10 10:00:00', 'Richmond Hotel Asakusa', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-1005-large.jpg', 'http://127.0.0.1:8765/photos/poi-1005-medium.jpg', 'http://127.0.0.1:8765/photos/poi-1005-small.jpg', NULL, NULL, 4, 1005),
  (7, 5007, NULL, 0, '2012-05-10 10:00:00', 'Shibuya Excel Hotel Tokyu', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-1006-large.jpg', 'http://127.0.0.1:8765/photos/poi-1006-medium.jpg', 'http://127.0.0.1:8765/photos/poi-1006-small.jpg', NULL, NULL, 4, 1006),
  (8, 5008, NULL, 0, '2012-05-10 10:00:00', 'Sakura Hostel Ikebukuro', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-1007-large.jpg', 'http://127.0.0.1:8765/photos/poi-1007-medium.jpg', 'http://127.0.0.1:8765/photos/poi-1007-small.jpg', NULL, NULL, 4, 1007),
  (9, 5009, NULL, 0, '2012-05-10 10:00:00', 'Sukiyabashi Jiro Honten', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2001-large.jpg', 'http://127.0.0.1:8765/photos/poi-2001-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2001-small.jpg', NULL, NULL, 4, 2001),
  (10, 5010, NULL, 0, '2012-05-10 10:00:00', 'Sukiyabashi Jiro Honten inside', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2001-2-large.jpg', 'http://127.0.0.1:8765/photos/poi-2001-2-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2001-2-small.jpg', NULL, NULL, 4, 2001),
  (11, 5011, NULL, 0, '2012-05-10 10:00:00', 'Ichiran Shibuya', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2002-large.jpg', 'http://127.0.0.1:8765/photos/poi-2002-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2002-small.jpg', NULL, NULL, 4, 2002),
  (12, 5012, NULL, 0, '2012-05-10 10:00:00', 'Tsunahachi Shinjuku', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2003-large.jpg', 'http://127.0.0.1:8765/photos/poi-2003-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2003-small.jpg', NULL, NULL, 4, 2003),
  (13, 5013, NULL, 0, '2012-05-10 10:00:00', 'Birdland Ginza', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2004-large.jpg', 'http://127.0.0.1:8765/photos/poi-2004-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2004-small.jpg', NULL, NULL, 4, 2004),
  (14, 5014, NULL, 0, '2012-05-10 10:00:00', 'Kanda Matsuya', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2005-large.jpg', 'http://127.0.0.1:8765/photos/poi-2005-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2005-small.jpg', NULL, NULL, 4, 2005),
  (15, 5015, NULL, 0, '2012-05-10 10:00:00', 'Daikokuya Tempura', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2006-large.jpg', 'http://127.0.0.1:8765/photos/poi-2006-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2006-small.jpg', NULL, NULL, 4, 2006),
  (16, 5016, NULL, 0, '2012-05-10 10:00:00', 'L''Atelier de Joel Robuchon', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2007-large.jpg', 'http://127.0.0.1:8765/photos/poi-2007-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2007-small.jpg', NULL, NULL, 4, 2007),
  (17, 5017, NULL, 0, '2012-05-10 10:00:00', 'Gonpachi Nishi-Azabu', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2008-large.jpg', 'http://127.0.0.1:8765/photos/poi-2008-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2008-small.jpg', NULL, NULL, 4, 2008),
  (18, 5018, NULL, 0, '2012-05-10 10:00:00', 'Ueno Yabu Soba', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-2009-large.jpg', 'http://127.0.0.1:8765/photos/poi-2009-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2009-small.jpg', NULL, NULL, 4, 2009),
  (19, 5019, NULL, 0, '2012-05-10 10:00:00', 'Senso-ji Temple', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3001-large.jpg', 'http://127.0.0.1:8765/photos/poi-3001-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3001-small.jpg', NULL, NULL, 4, 3001),
  (20, 5020, NULL, 0, '2012-05-10 10:00:00', 'Senso-ji Temple inside', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3001-2-large.jpg', 'http://127.0.0.1:8765/photos/poi-3001-2-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3001-2-small.jpg', NULL, NULL, 4, 3001),
  (21, 5021, NULL, 0, '2012-05-10 10:00:00', 'Meiji Jingu', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3002-large.jpg', 'http://127.0.0.1:8765/photos/poi-3002-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3002-small.jpg', NULL, NULL, 4, 3002),
  (22, 5022, NULL, 0, '2012-05-10 10:00:00', 'Tokyo Skytree', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3003-large.jpg', 'http://127.0.0.1:8765/photos/poi-3003-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3003-small.jpg', NULL, NULL, 4, 3003),
  (23, 5023, NULL, 0, '2012-05-10 10:00:00', 'Tokyo Skytree at night', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3003-2-large.jpg', 'http://127.0.0.1:8765/photos/poi-3003-2-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3003-2-small.jpg', NULL, NULL, 4, 3003),
  (24, 5024, NULL, 0, '2012-05-10 10:00:00', 'Tokyo Tower', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3004-large.jpg', 'http://127.0.0.1:8765/photos/poi-3004-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3004-small.jpg', NULL, NULL, 4, 3004),
  (25, 5025, NULL, 0, '2012-05-10 10:00:00', 'Tokyo National Museum', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3005-large.jpg', 'http://127.0.0.1:8765/photos/poi-3005-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3005-small.jpg', NULL, NULL, 4, 3005),
  (26, 5026, NULL, 0, '2012-05-10 10:00:00', 'Mori Art Museum', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3006-large.jpg', 'http://127.0.0.1:8765/photos/poi-3006-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3006-small.jpg', NULL, NULL, 4, 3006),
  (27, 5027, NULL, 0, '2012-05-10 10:00:00', 'Shinjuku Gyoen National Garden', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3007-large.jpg', 'http://127.0.0.1:8765/photos/poi-3007-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3007-small.jpg', NULL, NULL, 4, 3007),
  (28, 5028, NULL, 0, '2012-05-10 10:00:00', 'Shinjuku Gyoen National Garden inside', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3007-2-large.jpg', 'http://127.0.0.1:8765/photos/poi-3007-2-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3007-2-small.jpg', NULL, NULL, 4, 3007),
  (29, 5029, NULL, 0, '2012-05-10 10:00:00', 'Ueno Park', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3008-large.jpg', 'http://127.0.0.1:8765/photos/poi-3008-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3008-small.jpg', NULL, NULL, 4, 3008),
  (30, 5030, NULL, 0, '2012-05-10 10:00:00', 'Imperial Palace East Gardens', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3009-large.jpg', 'http://127.0.0.1:8765/photos/poi-3009-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3009-small.jpg', NULL, NULL, 4, 3009),
  (31, 5031, NULL, 0, '2012-05-10 10:00:00', 'Shibuya Crossing', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-3010-large.jpg', 'http://127.0.0.1:8765/photos/poi-3010-medium.jpg', 'http://127.0.0.1:8765/photos/poi-3010-small.jpg', NULL, NULL, 4, 3010),
  (32, 5032, NULL, 0, '2012-05-10 10:00:00', 'Golden Gai', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-4001-large.jpg', 'http://127.0.0.1:8765/photos/poi-4001-medium.jpg', 'http://127.0.0.1:8765/photos/poi-4001-small.jpg', NULL, NULL, 4, 4001),
  (33, 5033, NULL, 0, '2012-05-10 10:00:00', 'Golden Gai at night', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-4001-2-large.jpg', 'http://127.0.0.1:8765/photos/poi-4001-2-medium.jpg', 'http://127.0.0.1:8765/photos/poi-4001-2-small.jpg', NULL, NULL, 4, 4001),
  (34, 5034, NULL, 0, '2012-05-10 10:00:00', 'New York Bar', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-4002-large.jpg', 'http://127.0.0.1:8765/photos/poi-4002-medium.jpg', 'http://127.0.0.1:8765/photos/poi-4002-small.jpg', NULL, NULL, 4, 4002),
  (35, 5035, NULL, 0, '2012-05-10 10:00:00', 'Karaoke Kan Shibuya', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-4003-large.jpg', 'http://127.0.0.1:8765/photos/poi-4003-medium.jpg', 'http://127.0.0.1:8765/photos/poi-4003-small.jpg', NULL, NULL, 4, 4003),
  (36, 5036, NULL, 0, '2012-05-10 10:00:00', 'Ameya-Yokocho Market', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-5001-large.jpg', 'http://127.0.0.1:8765/photos/poi-5001-medium.jpg', 'http://127.0.0.1:8765/photos/poi-5001-small.jpg', NULL, NULL, 4, 5001),
  (37, 5037, NULL, 0, '2012-05-10 10:00:00', 'Ginza Mitsukoshi', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-5002-large.jpg', 'http://127.0.0.1:8765/photos/poi-5002-medium.jpg', 'http://127.0.0.1:8765/photos/poi-5002-small.jpg', NULL, NULL, 4, 5002),
  (38, 5038, NULL, 0, '2012-05-10 10:00:00', 'Shibuya 109', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-5003-large.jpg', 'http://127.0.0.1:8765/photos/poi-5003-medium.jpg', 'http://127.0.0.1:8765/photos/poi-5003-small.jpg', NULL, NULL, 4, 5003),
  (39, 5039, NULL, 0, '2012-05-10 10:00:00', 'Nakamise Shopping Street', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-5004-large.jpg', 'http://127.0.0.1:8765/photos/poi-5004-medium.jpg', 'http://127.0.0.1:8765/photos/poi-5004-small.jpg', NULL, NULL, 4, 5004),
  (40, 5040, NULL, 0, '2012-05-10 10:00:00', 'Tsukiji Outer Market Food Walk', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-6001-large.jpg', 'http://127.0.0.1:8765/photos/poi-6001-medium.jpg', 'http://127.0.0.1:8765/photos/poi-6001-small.jpg', NULL, NULL, 4, 6001),
  (41, 5041, NULL, 0, '2012-05-10 10:00:00', 'Asakusa Rickshaw Ride', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-6002-large.jpg', 'http://127.0.0.1:8765/photos/poi-6002-medium.jpg', 'http://127.0.0.1:8765/photos/poi-6002-small.jpg', NULL, NULL, 4, 6002),
  (42, 5042, NULL, 0, '2012-05-10 10:00:00', 'Shinjuku Night Walking Tour', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-6003-large.jpg', 'http://127.0.0.1:8765/photos/poi-6003-medium.jpg', 'http://127.0.0.1:8765/photos/poi-6003-small.jpg', NULL, NULL, 4, 6003),
  (43, 5043, NULL, 0, '2012-05-10 10:00:00', 'Tokyo Free Walking Tour', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/poi-6004-large.jpg', 'http://127.0.0.1:8765/photos/poi-6004-medium.jpg', 'http://127.0.0.1:8765/photos/poi-6004-small.jpg', NULL, NULL, 4, 6004),
  (44, 5044, NULL, 0, '2012-05-10 10:00:00', 'Kaminarimon Gate', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-71001-large.jpg', 'http://127.0.0.1:8765/photos/stop-71001-medium.jpg', 'http://127.0.0.1:8765/photos/stop-71001-small.jpg', NULL, NULL, 3, 71001),
  (45, 5045, NULL, 0, '2012-05-10 10:00:00', 'Nakamise Shopping Street', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-71002-large.jpg', 'http://127.0.0.1:8765/photos/stop-71002-medium.jpg', 'http://127.0.0.1:8765/photos/stop-71002-small.jpg', NULL, NULL, 3, 71002),
  (46, 5046, NULL, 0, '2012-05-10 10:00:00', 'Senso-ji Main Hall', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-71003-large.jpg', 'http://127.0.0.1:8765/photos/stop-71003-medium.jpg', 'http://127.0.0.1:8765/photos/stop-71003-small.jpg', NULL, NULL, 3, 71003),
  (47, 5047, NULL, 0, '2012-05-10 10:00:00', 'Kappabashi Kitchen Street', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-71004-large.jpg', 'http://127.0.0.1:8765/photos/stop-71004-medium.jpg', 'http://127.0.0.1:8765/photos/stop-71004-small.jpg', NULL, NULL, 3, 71004),
  (48, 5048, NULL, 0, '2012-05-10 10:00:00', 'Ueno Park', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-71005-large.jpg', 'http://127.0.0.1:8765/photos/stop-71005-medium.jpg', 'http://127.0.0.1:8765/photos/stop-71005-small.jpg', NULL, NULL, 3, 71005),
  (49, 5049, NULL, 0, '2012-05-10 10:00:00', 'Tokyo National Museum', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-71006-large.jpg', 'http://127.0.0.1:8765/photos/stop-71006-medium.jpg', 'http://127.0.0.1:8765/photos/stop-71006-small.jpg', NULL, NULL, 3, 71006),
  (50, 5050, NULL, 0, '2012-05-10 10:00:00', 'Asakusa and Ueno on Foot', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/tour-7001-large.jpg', 'http://127.0.0.1:8765/photos/tour-7001-medium.jpg', 'http://127.0.0.1:8765/photos/tour-7001-small.jpg', NULL, NULL, 2, 7001),
  (51, 5051, NULL, 0, '2012-05-10 10:00:00', 'Kabuki-za Theatre', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-72001-large.jpg', 'http://127.0.0.1:8765/photos/stop-72001-medium.jpg', 'http://127.0.0.1:8765/photos/stop-72001-small.jpg', NULL, NULL, 3, 72001),
  (52, 5052, NULL, 0, '2012-05-10 10:00:00', 'Ginza Mitsukoshi', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-72002-large.jpg', 'http://127.0.0.1:8765/photos/stop-72002-medium.jpg', 'http://127.0.0.1:8765/photos/stop-72002-small.jpg', NULL, NULL, 3, 72002),
  (53, 5053, NULL, 0, '2012-05-10 10:00:00', 'Tokyo Station', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/stop-72003-large.jpg', 'http://127.0.0.1:8765/photos/stop-72003-medium.jpg', 'http://127.0.0.1:8765/photos/stop-72003-small.jpg', NULL, NULL, 3, 72003),
  (54, 5054, NULL, 0, '2012-05-10 10:00:00', 'Ginza to Tokyo Station Stroll', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/tour-7002-large.jpg', 'http://127.0.0.1:8765/photos/tour-7002-medium.jpg', 'http://127.0.0.1:8765/photos/tour-7002-small.jpg', NULL, NULL, 2, 7002),
  (55, 5055, NULL, 0, '2012-05-10 10:00:00', 'One day in old Tokyo', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/tripidea-8001-large.jpg', 'http://127.0.0.1:8765/photos/tripidea-8001-medium.jpg', 'http://127.0.0.1:8765/photos/tripidea-8001-small.jpg', NULL, NULL, 6, 8001),
  (56, 5056, NULL, 0, '2012-05-10 10:00:00', 'A Tokyo food crawl', NULL, NULL, NULL, 'http://127.0.0.1:8765/photos/tripidea-8002-large.jpg', 'http://127.0.0.1:8765/photos/tripidea-8002-medium.jpg', 'http://127.0.0.1:8765/photos/tripidea-8002-small.jpg', NULL, NULL, 6, 8002);

INSERT INTO TransitLines (lineId, name, iconUrl, icon, localName, operator, color, type) VALUES
  (1, 'Ginza Line', 'http://127.0.0.1:8765/photos/line-1-icon.png', X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63F83F958124C430AA6154C3F0D50000C6559410BA16790A0000000049454E44AE426082', '銀座線', 'Tokyo Metro', 'FF9500', 0),
  (2, 'Marunouchi Line', 'http://127.0.0.1:8765/photos/line-2-icon.png', X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63F8A66746126218D530AA61F86A0000B21E5A10155C1D990000000049454E44AE426082', '丸ノ内線', 'Tokyo Metro', 'F62E36', 0),
  (3, 'Hibiya Line', 'http://127.0.0.1:8765/photos/line-3-icon.png', X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63D8BA750D49886154C3A886E1AB0100EBEF161FBB8C23A20000000049454E44AE426082', '日比谷線', 'Tokyo Metro', 'B5B5AC', 0),
  (4, 'Oedo Line', 'http://127.0.0.1:8765/photos/line-4-icon.png', X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63D8C65045126218D530AA61F86A0000DA4F3010E845D8A50000000049454E44AE426082', '大江戸線', 'Toei Subway', 'B6007A', 0),
  (5, 'Yamanote Line', 'http://127.0.0.1:8765/photos/line-5-icon.png', X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA639875D68824C430AA6154C3F0D50000D7BE9910528917810000000049454E44AE426082', '山手線', 'JR East', '9ACD32', 1);

INSERT INTO TransitStops (stopId, name, latitude, longitude, localName) VALUES
  (101, 'Shibuya', 35.658, 139.7016, '渋谷'),
  (102, 'Omotesando', 35.6654, 139.7121, '表参道'),
  (103, 'Ginza', 35.6717, 139.765, '銀座'),
  (104, 'Ueno', 35.7114, 139.777, '上野'),
  (105, 'Asakusa', 35.7107, 139.7977, '浅草'),
  (106, 'Shinjuku', 35.6896, 139.7006, '新宿'),
  (107, 'Tokyo', 35.6812, 139.7671, '東京'),
  (108, 'Roppongi', 35.6641, 139.7315, '六本木'),
  (109, 'Akihabara', 35.6984, 139.7731, '秋葉原'),
  (110, 'Tsukiji', 35.668, 139.772, '築地'),
  (111, 'Ueno-okachimachi', 35.7078, 139.7743, '上野御徒町'),
  (112, 'Daimon', 35.6563, 139.755, '大門');

INSERT INTO TransitStopsLines (stopLineId, stopId, lineId) VALUES
  (1, 101, 1),
  (2, 101, 5),
  (3, 102, 1),
  (4, 103, 1),
  (5, 103, 2),
  (6, 103, 3),
  (7, 104, 1),
  (8, 104, 3),
  (9, 104, 5),
  (10, 105, 1),
  (11, 106, 2),
  (12, 106, 4),
  (13, 106, 5),
  (14, 107, 2),
  (15, 107, 5),
  (16, 108, 3),
  (17, 108, 4),
  (18, 109, 3),
  (19, 109, 5),
  (20, 110, 3),
  (21, 111, 4),
  (22, 112, 4);

INSERT INTO InformationSections (informationSectionId, informationSectionServerId, categoryType, text, title) VALUES
  (1, 101, 0, '<p>Tokyo grew from the castle town of Edo and became the capital in 1868. It is now a city of 23 wards and about 14 million people.</p>', 'History'),
  (2, 102, 0, '<p>Each district has its own feel: Shinjuku and Shibuya for shopping and nightlife, Asakusa and Ueno for old temples and museums, Ginza for department stores.</p>', 'Neighbourhoods'),
  (3, 103, 1, '<p>Trains and subways reach almost everywhere. A rechargeable IC card works on all lines and in many shops.</p>', 'Getting around'),
  (4, 104, 1, '<p>Cash is still common, and convenience-store cash machines accept foreign cards. Tipping is not expected.</p>', 'Money and tipping');

INSERT INTO KeywordContexts (keywordContextId, fulltext, entityType, entityTypeId, level) VALUES
  (1, 'Park Hyatt Tokyo', 1, 1001, 0),
  (2, 'Hotel Gracery Shinjuku', 1, 1002, 0),
  (3, 'The Peninsula Tokyo', 1, 1003, 0),
  (4, 'Tokyo Station Hotel', 1, 1004, 0),
  (5, 'Richmond Hotel Asakusa', 1, 1005, 0),
  (6, 'Shibuya Excel Hotel Tokyu', 1, 1006, 0),
  (7, 'Sakura Hostel Ikebukuro', 1, 1007, 0),
  (8, 'Sukiyabashi Jiro Honten', 2, 2001, 0),
  (9, 'Ichiran Shibuya', 2, 2002, 0),
  (10, 'Tsunahachi Shinjuku', 2, 2003, 0),
  (11, 'Birdland Ginza', 2, 2004, 0),
  (12, 'Kanda Matsuya', 2, 2005, 0),
  (13, 'Daikokuya Tempura', 2, 2006, 0),
  (14, 'L''Atelier de Joel Robuchon', 2, 2007, 0),
  (15, 'Gonpachi Nishi-Azabu', 2, 2008, 0),
  (16, 'Ueno Yabu Soba', 2, 2009, 0),
  (17, 'Senso-ji Temple', 4, 3001, 0),
  (18, 'Meiji Jingu', 4, 3002, 0),
  (19, 'Tokyo Skytree', 2052, 3003, 0),
  (20, 'Tokyo Tower', 4, 3004, 0),
  (21, 'Tokyo National Museum', 4, 3005, 0),
  (22, 'Mori Art Museum', 4, 3006, 0),
  (23, 'Shinjuku Gyoen National Garden', 4, 3007, 0),
  (24, 'Ueno Park', 4, 3008, 0),
  (25, 'Imperial Palace East Gardens', 4, 3009, 0),
  (26, 'Shibuya Crossing', 4, 3010, 0),
  (27, 'Golden Gai', 8192, 4001, 0),
  (28, 'New York Bar', 8192, 4002, 0),
  (29, 'Karaoke Kan Shibuya', 8192, 4003, 0),
  (30, 'Ameya-Yokocho Market', 4096, 5001, 0),
  (31, 'Ginza Mitsukoshi', 4096, 5002, 0),
  (32, 'Shibuya 109', 4096, 5003, 0),
  (33, 'Nakamise Shopping Street', 4096, 5004, 0),
  (34, 'Tsukiji Outer Market Food Walk', 2056, 6001, 0),
  (35, 'Asakusa Rickshaw Ride', 2056, 6002, 0),
  (36, 'Shinjuku Night Walking Tour', 2056, 6003, 0),
  (37, 'Tokyo Free Walking Tour', 8, 6004, 0),
  (38, 'Asakusa and Ueno on Foot', 128, 7001, 1),
  (39, 'Ginza to Tokyo Station Stroll', 128, 7002, 1),
  (40, 'Japanese', 18, 1, 1),
  (41, 'Sushi', 18, 2, 1),
  (42, 'Ramen', 18, 3, 1),
  (43, 'Tempura', 18, 4, 1),
  (44, 'Yakitori', 18, 5, 1),
  (45, 'Soba', 18, 6, 1),
  (46, 'Izakaya', 18, 7, 1),
  (47, 'French', 18, 8, 1),
  (48, 'Cafe', 18, 9, 1),
  (49, 'Vegetarian', 18, 10, 1),
  (50, 'Free high-speed internet', 33, 1, 1),
  (51, 'Restaurant', 33, 2, 1),
  (52, 'Fitness center', 33, 3, 1),
  (53, 'Swimming pool', 33, 4, 1),
  (54, 'Shuttle bus service', 33, 5, 1),
  (55, 'Room service', 33, 6, 1),
  (56, 'Bar/Lounge', 33, 7, 1),
  (57, 'Business center', 33, 8, 1),
  (58, 'Religious Sites', 64, 101, 1),
  (59, 'Observation Decks & Towers', 64, 102, 1),
  (60, 'Points of Interest & Landmarks', 64, 103, 1),
  (61, 'Art Museums', 64, 104, 1),
  (62, 'History Museums', 64, 105, 1),
  (63, 'Parks', 64, 106, 1),
  (64, 'Gardens', 64, 107, 1),
  (65, 'Bars & Clubs', 8256, 201, 1),
  (66, 'Karaoke Bars', 8256, 202, 1),
  (67, 'Walking Tours', 72, 251, 1),
  (68, 'Food Tours', 72, 252, 1),
  (69, 'Boat Tours', 72, 253, 1),
  (70, 'Shopping Malls', 4160, 261, 1),
  (71, 'Flea & Street Markets', 4160, 262, 1),
  (72, 'Department Stores', 4160, 263, 1),
  (73, 'Shibuya', 256, 101, 1),
  (74, 'Omotesando', 256, 102, 1),
  (75, 'Ginza', 256, 103, 1),
  (76, 'Ueno', 256, 104, 1),
  (77, 'Asakusa', 256, 105, 1),
  (78, 'Shinjuku', 256, 106, 1),
  (79, 'Tokyo', 256, 107, 1),
  (80, 'Roppongi', 256, 108, 1),
  (81, 'Akihabara', 256, 109, 1),
  (82, 'Tsukiji', 256, 110, 1),
  (83, 'Ueno-okachimachi', 256, 111, 1),
  (84, 'Daimon', 256, 112, 1),
  (85, 'Shinjuku', 512, 1, 1),
  (86, 'Shibuya', 512, 2, 1),
  (87, 'Ginza', 512, 3, 1),
  (88, 'Asakusa', 512, 4, 1),
  (89, 'Roppongi', 512, 5, 1),
  (90, 'Ueno', 512, 6, 1),
  (91, 'Marunouchi', 512, 7, 1),
  (92, 'Hotels', 1024, 1, 1),
  (93, 'Restaurants', 1024, 2, 1),
  (94, 'Attractions', 1024, 4, 1),
  (95, 'Nightlife', 1024, 8192, 1),
  (96, 'Shopping', 1024, 4096, 1);

COMMIT;
