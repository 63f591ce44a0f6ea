/*
 * Turns a directions response JSON string into a tree of plain objects: result, routes, legs, and
 * steps with start and end locations and polylines, plus a distance per leg. Each level has a
 * static parseFromJson that takes a Json.Dict, skips array elements whose asDict() is null, and
 * leaves a field null (or a list empty) when its key is missing. The getters hand out the internal
 * lists themselves, so changes to a returned list change this result.
 */
package cz.dorvezo.softphone.wifimap;

import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * API result wrapping ordered list of {@link Route}s
 * If the response contains an error message, the raw response will be displayed in a toast.
 */
public class DirectionApiResult {

    //region CONSTANTS
    private static final String ROUTES = "routes";
    //endregion

    private List<Route> mRoutes = new ArrayList<>();

    /**
     * Never returns null. If the top level is not an object or has no routes key, the result holds
     * an empty route list, so callers only need to check for emptiness.
     */
    public static DirectionApiResult parseFromString(String json) {

        DirectionApiResult result = new DirectionApiResult();

        Json jsonResult = Json.parse(json);
        Json.Dict resultDict = jsonResult.asDict();

        if (resultDict != null) {
            // An error_message does not stop parsing, so any routes in the same response are still
            // read. The toast is posted through AndroidUtil.handler rather than shown here,
            // because DirectionApiService calls this method from its doInBackground.
            if (resultDict.containsKey("error_message")) {
                AndroidUtil.handler.post(() -> Toast.makeText(AndroidUtil.getContext(), json, Toast.LENGTH_SHORT).show());
            }
            if (resultDict.containsKey(ROUTES)) {
                Json.Array routes = resultDict.get(ROUTES).asArray();
                if (routes != null) {
                    for (Json rawRoute : routes) {
                        Json.Dict routeDict = rawRoute.asDict();
                        if (routeDict != null) {
                            // Routes keep the order of the JSON array, and index 0 is the first
                            // route the service returned.
                            result.mRoutes.add(Route.parseFromJson(routeDict));
                        }
                    }
                }
            }
        }

        return result;
    }

    public List<Route> getRoutes() {
        return mRoutes;
    }

    /**
     * One alternative route: its whole-route polyline plus its ordered legs.
     */
    public static class Route {

        //region CONSTANTS
        private static final String LEGS = "legs";
        private static final String OVERVIEW_POLYLINES = "overview_polyline";
        //endregion

        private OverviewPolyLine mOverviewPolyLine;

        private List<Leg> mLegs = new ArrayList<>();

        /**
         * A missing overview_polyline leaves getOverviewPolyLine() null, and a missing or
         * non-array legs leaves getLegs() empty.
         */
        public static Route parseFromJson(Json.Dict jsonRoute) {

            Route route = new Route();

            if (jsonRoute.containsKey(OVERVIEW_POLYLINES)) {
                route.mOverviewPolyLine = OverviewPolyLine.parseFromJson(jsonRoute.get(OVERVIEW_POLYLINES).asDict());
            }

            if (jsonRoute.containsKey(LEGS)) {
                Json.Array legs = jsonRoute.get(LEGS).asArray();
                if (legs != null) {
                    for (Json rawLeg : legs) {
                        Json.Dict legDict = rawLeg.asDict();
                        if (legDict != null) {
                            route.mLegs.add(Leg.parseFromJson(legDict));
                        }
                    }
                }
            }

            return route;
        }

        public OverviewPolyLine getOverviewPolyLine() {
            return mOverviewPolyLine;
        }

        public List<Leg> getLegs() {
            return mLegs;
        }

        /**
         * Holds the points string exactly as received, with no decoding. Step reuses this class
         * for its own per-step polyline.
         */
        public static class OverviewPolyLine {

            //region CONSTANTS
            private static final String POINTS = "points";
            //endregion

            public String mPoints;

            /**
             * If there is no points key, mPoints stays null.
             */
            public static OverviewPolyLine parseFromJson(Json.Dict jsonOverview) {
                OverviewPolyLine result = new OverviewPolyLine();
                if (jsonOverview.containsKey(POINTS)) {
                    result.mPoints = jsonOverview.get(POINTS).asString();
                }
                return result;
            }

            public String getPoints() {
                return mPoints;
            }

        }

        /**
         * One leg of a route: its ordered steps and its distance.
         */
        public static class Leg {

            //region CONSTANTS
            private static final String STEPS = "steps";
            private static final String DISTANCE = "distance";
            //endregion

            private List<Step> mSteps = new ArrayList<>();

            /**
             * Stays null when the leg has no distance object.
             */
            private Distance mDistance;

            public static Leg parseFromJson(Json.Dict jsonLeg) {
                Leg leg = new Leg();
                if (jsonLeg.containsKey(STEPS)) {
                    Json.Array jsonSteps = jsonLeg.get(STEPS).asArray();
                    if (jsonSteps != null) {
                        for (Json rawStep : jsonSteps) {
                            Json.Dict stepDict = rawStep.asDict();
                            if (stepDict != null) {
                                leg.mSteps.add(Step.parseFromJson(stepDict));
                            }
                        }
                    }
                }
                if (jsonLeg.containsKey(DISTANCE)) {
                    Json.Dict jsonDistance = jsonLeg.get(DISTANCE).asDict();
                    if (jsonDistance != null) {
                        leg.mDistance = Distance.parseFromJson(jsonDistance);
                    }
                }

                return leg;
            }

            public List<Step> getSteps() {
                return mSteps;
            }

            public Distance getDistance() {
                return mDistance;
            }

            /**
             * One step of a leg: its start and end coordinates and its polyline.
             */
            public static class Step {

                //region CONSTANTS
                private static final String START_LOCATION = "start_location";
                private static final String END_LOCATION = "end_location";
                private static final String POLYLINE = "polyline";
                //endregion

                private Location mStartLocation;
                private Location mEndLocation;

                private OverviewPolyLine mPolyline;

                public static Step parseFromJson(Json.Dict jsonStep) {
                    Step result = new Step();
                    // The end location and the polyline are read only inside this check. A step
                    // without start_location therefore comes back with all three fields null, even
                    // if it has the other keys.
                    if (jsonStep.containsKey(START_LOCATION)) {
                        Json.Dict jsonLocation = jsonStep.get(START_LOCATION).asDict();
                        if (jsonLocation != null) {
                            result.mStartLocation = Location.parseFromJson(jsonLocation);
                        }
                        jsonLocation = jsonStep.get(END_LOCATION).asDict();
                        if (jsonLocation != null) {
                            result.mEndLocation = Location.parseFromJson(jsonLocation);
                        }
                        if (jsonStep.containsKey(POLYLINE)) {
                            Json.Dict jsonPolyline = jsonStep.get(POLYLINE).asDict();
                            if (jsonPolyline != null) {
                                result.mPolyline = OverviewPolyLine.parseFromJson(jsonPolyline);
                            }
                        }
                    }
                    return result;
                }

                public Location getStartLocation() {
                    return mStartLocation;
                }

                public Location getEndLocation() {
                    return mEndLocation;
                }

                public OverviewPolyLine getPolyline() {
                    return mPolyline;
                }

                /**
                 * Any missing lat or lng key leaves that coordinate at the double default of 0.0.
                 * A 0.0 cannot be told apart from a real zero coordinate.
                 */
                public static class Location {

                    //region CONSTANTS
                    private static final String LATITUDE = "lat";
                    private static final String LONGITUDE = "lng";
                    //endregion

                    private double mLat;
                    private double mLng;

                    public static Location parseFromJson(Json.Dict jsonLocation) {
                        Location location = new Location();
                        if (jsonLocation.containsKey(LATITUDE)) {
                            location.mLat = jsonLocation.get(LATITUDE).asDouble();
                        }
                        if (jsonLocation.containsKey(LONGITUDE)) {
                            location.mLng = jsonLocation.get(LONGITUDE).asDouble();
                        }
                        return location;
                    }

                    public double getLat() {
                        return mLat;
                    }

                    public double getLng() {
                        return mLng;
                    }
                }

            }

            /**
             * Both value and text are kept as strings via asString(), so callers must parse value
             * themselves before doing arithmetic.
             */
            public static class Distance {

                //region CONSTANTS
                private static final String VALUE = "value";
                private static final String TEXT = "text";
                //endregion

                private String mValue;
                private String mText;

                public static Distance parseFromJson(Json.Dict jsonDistance) {

                    Distance result = new Distance();

                    if (jsonDistance.containsKey(VALUE)) {
                        result.mValue = jsonDistance.get(VALUE).asString();
                    }

                    if (jsonDistance.containsKey(TEXT)) {
                        result.mText = jsonDistance.get(TEXT).asString();
                    }

                    return result;

                }

                public String getValue() {
                    return mValue;
                }

                public String getText() {
                    return mText;
                }
            }

        }

    }

}
