-- The API stand-in's content update: run after src/main/sql/content_db.sql, it adds one place the
-- shipped database lacks (a ramen shop in Ebisu) and counts it in CityStats.
BEGIN TRANSACTION;

INSERT INTO LocationDetails (city, country, displayName, geoname, region, street, address) VALUES
  ('Tokyo', 'Japan', 'Afuri Ebisu, Shibuya', 'Ebisu', 'Tokyo', '1-1-7 Ebisu', '1-1-7 Ebisu, Shibuya, Tokyo, Japan');
INSERT INTO RatingHistograms (numExcellent, numVeryGood, numAverage, numPoor, numTerrible) VALUES
  (40, 35, 10, 2, 1);
INSERT INTO PointOfInterests (pointOfInterestServerId, description, name, numReviews, phoneNumber, minPrice, maxPrice, ranking, rating, website, subcategory, pointOfInterestType, locationDetailId, hotelClass, latitude, longitude, ratingHistogramId) VALUES
  (2090, 'Light ramen in a yuzu-scented chicken broth, ordered from a ticket machine.', 'Afuri Ebisu', 88, '+81 3-5795-0750', 8.0, 14.0, 10, 4.5, NULL, 'Ramen', 2,
   (SELECT max(locationDetailId) FROM LocationDetails), NULL, 35.6486, 139.7102, (SELECT max(ratingHistogramId) FROM RatingHistograms));
INSERT INTO PointOfInterestsCuisines (pointOfInterestServerId, cuisineId)
  SELECT 2090, cuisineId FROM Cuisines WHERE name IN ('Ramen', 'Japanese');
INSERT INTO KeywordContexts (fulltext, entityType, entityTypeId, level) VALUES
  ('Afuri Ebisu', 2, 2090, 0);
INSERT INTO Medias (mediaServerId, mediaType, publishedDate, title, largePicture, mediumPicture, smallPicture, entityType, entityTypeId) VALUES
  (5090, 0, '2012-10-01 10:00:00', 'Afuri Ebisu', 'http://127.0.0.1:8765/photos/poi-2090-large.jpg', 'http://127.0.0.1:8765/photos/poi-2090-medium.jpg', 'http://127.0.0.1:8765/photos/poi-2090-small.jpg', 4, 2090);
UPDATE CityStats SET numRestaurants = numRestaurants + 1 WHERE cityStatId = 1;

COMMIT;
