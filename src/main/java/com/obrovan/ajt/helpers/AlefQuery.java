/*
 * Exposes the app's HTTP API as static methods that each return an RxJava Single of a JsonObject.
 * Each method builds its parameter map lazily inside Single.fromCallable, with addParam dropping
 * null values, then flatMaps into the singleton's Retrofit InternalApi. That interface sends GET
 * query strings or form-encoded POST bodies to one endpoint, naming the operation in the func
 * query parameter. setAddress rebuilds the whole stack for a base URL: an OkHttp client with
 * persisted cookies and 20-second timeouts, plus Gson-based converters. The private constructor
 * calls it once with the default host.
 */
package com.obrovan.ajt.helpers;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import io.reactivex.Single;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;

public class AlefQuery {
    /**
     * Key and value names meant for callers; the request methods below spell their own keys
     * inline.
     */
    public static final String AQ_STATUS = "status";
    public static final String AQ_DATA = "data";

    public static final String AQ_USER_TOKEN = "token";
    public static final String AQ_USER_EMAIL = "email";
    public static final String AQ_USER_NAME = "name";
    public static final String AQ_USER_FAMILY_NAME = "family_name";
    public static final String AQ_USER_GENDER = "gender";
    public static final String AQ_USER_BIRTHDAY = "year_of_birth";
    public static final String AQ_USER_COUNTRY = "country";
    public static final String AQ_USER_CITY = "city";
    public static final String AQ_USER_PHONE = "mobile_phone";
    public static final String AQ_USER_SOCIAL = "social_link";
    public static final String AQ_USER_FOOD = "food";

    public static final String AQ_GENDER_MALE = "male";
    public static final String AQ_GENDER_FEMALE = "female";
    public static final String AQ_HAVE_PROJECT = "have_a_project";
    public static final String AQ_HAVE_PROJECT_DESC = "project_description";
    public static final String AQ_HOW_ABOUT = "how_about";
    public static final String AQ_HOW_ABOUT_DESC = "how_about_description";
    public static final String AQ_PARENT_NAME = "parent_name";
    public static final String AQ_PARENT_CONTACT = "parent_contact";
    public static final String AQ_PARENT_PHONE = "parent_phone";
    public static final String AQ_PARENT_EMAIL = "parent_email";

    public static final String AQ_VISIT_COMMUNITY_YEARS = "visit_community_years";
    public static final String AQ_VISIT_COMMUNITY_ADD = "additional_visit_community";

    public static final String AQ_BANNERS = "banners";
    public static final String AQ_BANNER_POSITION = "banner_pos";
    public static final String AQ_BANNERS_TYPE_HORIZONTAL = "horizontal";
    public static final String AQ_BANNERS_TYPE_FULL = "full";
    public static final String AQ_QTYPE_TYPE_NEAR = "near";
    public static final String AQ_QTYPE_TYPE_ALL = "all";
    public static final String AQ_PROGRAMMS_AJT = "programms_ajt";
    public static final String AQ_PROGRAM_SZARVAS = "SZARVAS";
    public static final String AQ_PROGRAM_CLTC = "CLTC";
    public static final String AQ_PROGRAM_ILTC = "ILTC";
    public static final String AQ_PROGRAM_BULG_AMBASSADOR = "BulgariaAmbassador";
    public static final String AQ_PROGRAM_ILSI = "ILSI";
    public static final String AQ_PROGRAM_KHALLA = "KHALLA";
    public static final String AQ_REMINDERS = "reminders";
    public static final String AQ_SEMINARS_AJT = "seminars_ajt";
    public static final String AQ_SEMINAR_ECO = "Eco";
    public static final String AQ_SEMINAR_REGIONAL = "Regional";
    public static final String AQ_SEMINAR_BBYO = "BBYO";
    public static final String AQ_SEMINAR_DANCE = "Dance";
    public static final String AQ_SEMINAR_SPORTS_DAY = "SportsDay";
    public static final String AQ_SEMINAR_SONG_LEADERS = "SongLeaders";
    public static final String AQ_SEMINAR_TEAM = "Team";
    public static final String AQ_SEMINAR_TRAVEL = "Travel";
    public static final String AQ_SEMINAR_CONFERENCE = "Conference";
    public static final String AQ_SEMINAR_TORAH = "Torah";



    private static final String HOST = "https://api.example";
    /**
     * Base URL of the current Retrofit service; setAddress replaces it.
     */
    private String address = HOST;
    /**
     * volatile so the double-checked getInstance hands other threads a fully constructed object.
     */
    private static volatile AlefQuery instance;

    public String getAddress() {
        return address;
    }

    /**
     * Each call builds a new client and service. Requests already issued keep the old service,
     * while calls that reach getInstance afterwards use the new one. Retrofit's build throws if
     * the address is not a valid HTTP URL.
     */
    public void setAddress(String address) {
        this.address = address;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Requests carry passwords and tokens, so their contents are not logged
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient
                .Builder()
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(App.getInstance())))
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(logging);
        // Both anonymous factories below capture this one Gson instance.
        Gson gson = App.GSON;
        internalApi = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[]
                            annotations, Retrofit retrofit) {
                        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
                        return new GsonResponseBodyConverter<>(gson, adapter);
                    }

                    @Override
                    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[]
                            parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
                        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
                        return new GsonRequestBodyConverter<>(gson, adapter);
                    }
                })
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        // Non-string map values are sent as JSON, without surrounding quotes
                        if (isQueryOrFieldMap(annotations) && type != String.class && type != Number.class) {
                            return value -> {
                                // Strings pass unchanged, so they are never wrapped in JSON
                                // quotes.
                                if (value instanceof String) {
                                    return (String) value;
                                }
                                // Other values are serialized by their runtime type. For example,
                                // Integer 24 gives "24", Double 24.0 gives "24.0" and a map with
                                // key a and value 1 gives {"a":1}.
                                String json = gson.toJson(value, type);
                                int length = json.length();
                                // Removes one pair of outer quotes when a value serializes to a
                                // JSON string, so an enum X goes out as X rather than "X"; escapes
                                // inside stay as Gson wrote them.
                                if (length > 1 && json.charAt(0) == '"' && json.charAt(length - 1) == '"') {
                                    json = json.substring(1, length - 1);
                                }
                                return json;
                            };
                        }
                        return super.stringConverter(type, annotations, retrofit);
                    }

                    private boolean isQueryOrFieldMap(Annotation[] annotations) {
                        for (Annotation annotation : annotations) {
                            if (annotation instanceof QueryMap || annotation instanceof FieldMap) {
                                return true;
                            }
                        }
                        return false;
                    }
                })
                .client(httpClientBuilder.build())
                .baseUrl(address)
                .build()
                .create(InternalApi.class);
    }

    private static final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private final Gson gson;
        private final TypeAdapter<T> adapter;

        GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public T convert(@NonNull ResponseBody value) throws IOException {
            // Parses straight from the body's character stream, with no intermediate string.
            JsonReader jsonReader = gson.newJsonReader(value.charStream());
            try {
                return adapter.read(jsonReader);
            } finally {
                // Closes the body whether parsing succeeds or throws, which releases the
                // connection.
                value.close();
            }
        }
    }

    private static final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
        private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
        private static final Charset UTF_8 = Charset.forName("UTF-8");
        private final Gson gson;
        private final TypeAdapter<T> adapter;

        GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public RequestBody convert(@NonNull T value) throws IOException {
            // Prebuilt bodies, such as addParam's file parts inside a PartMap, are passed on
            // without being serialized again.
            if (value instanceof RequestBody) {
                return (RequestBody) value;
            }
            // A plain string "abc" becomes "\"abc\"" here and is unquoted to abc below. Objects
            // stay JSON text and are sent with the JSON media type.
            String json = adapter.toJson(value);
            int length = json.length();
            if (length > 1 && json.charAt(0) == '"' && json.charAt(length - 1) == '"') {
                json = json.substring(1, length - 1);
            }
            return RequestBody.create(MEDIA_TYPE, json);
        }
    }

    public static AlefQuery getInstance() {
        // Reading the volatile field once into a local saves a second volatile read on the common,
        // already-built path.
        AlefQuery r = instance;
        if (r == null) {
            synchronized (AlefQuery.class) {
                // Checked again under the lock, so two threads racing past the first check still
                // create only one object.
                r = instance;
                if (r == null) {
                    r = new AlefQuery();
                    instance = r;
                }
            }
        }
        return r;
    }

    private InternalApi internalApi;

    /**
     * Private, so getInstance is the only way in, and the default host is wired before the first
     * request.
     */
    private AlefQuery() {
        setAddress(HOST);
    }

    /**
     * Reads the whole content behind the uri into memory through the content resolver. It returns
     * null when the resolver gives no stream or when opening or reading throws, and the stream is
     * closed in every case.
     */
    public static byte[] getBytesFromFileUri(Uri uri) {
        InputStream inputStream = null;
        byte[] bytes = null;
        try {
            inputStream = App.getInstance().getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                bytes = ByteStreams.toByteArray(inputStream);
            }
        } catch (IOException e) {
            bytes = null;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    private static void addParam(Map<String, Object> params, String name, Object value) {
        // Null values are dropped, so optional keys never appear as empty parameters.
        if (value == null) {
            return;
        }

        if (value instanceof Uri) {
            // File parts carry the file name inside the part name
            Uri uri = (Uri) value;
            // The part name carries the file name: name photo with a uri ending in a.png gives the
            // key photo"; filename="a.png, which Retrofit quotes into Content-Disposition as
            // name="photo"; filename="a.png". The content type is fixed at image/png whatever the
            // file holds.
            params.put(String.format(Locale.getDefault(), "%1$s\"; filename=\"%2$s", name, uri.getLastPathSegment()), RequestBody.create(MediaType.parse("image/png"), getBytesFromFileUri(uri)));
        } else {
            params.put(name, value);
        }
    }

    /**
     * The map is built only on subscription, because fromCallable defers the lambda. lat and lng
     * are added only as a pair, so one without the other sends neither.
     */
    public static Single<JsonObject> getEventsPage(String token, String nextPageFrom, String page, String search, String qType, String lat, String lng) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(7);
            addParam(params, "token", token);
            if (nextPageFrom != null) {
                addParam(params, "next_page_from", nextPageFrom);
            }
            if (page != null) {
                addParam(params, "page", page);
            }
            if (search != null) {
                addParam(params, "search", search);
            }
            if (qType != null) {
                addParam(params, "qtype", qType);
            }
            if (lat != null && lng != null) {
                addParam(params, "lat", lat);
                addParam(params, "lng", lng);
            }
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("get_events_page", params));
    }

    /**
     * Same lazy pattern as getEventsPage, without the type and location filters.
     */
    public static Single<JsonObject> getGlobalNewsPage(String token, String nextPageFrom, String page, String search) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(4);
            addParam(params, "token", token);
            if (nextPageFrom != null) {
                addParam(params, "next_page_from", nextPageFrom);
            }
            if (page != null) {
                addParam(params, "page", page);
            }
            if (search != null) {
                addParam(params, "search", search);
            }
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("get_global_news_page", params));
    }

    /**
     * Sends id and token as a GET to news_item_opened; getEventItemOpened below does the same for
     * event_opened.
     */
    public static Single<JsonObject> getNewsItemOpened(String id, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(2);
            addParam(params, "id", id);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("news_item_opened", params));
    }

    public static Single<JsonObject> getEventItemOpened(String id, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(2);
            addParam(params, "id", id);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("event_opened", params));
    }

    public static Single<JsonObject> getReminders(String event_id, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(2);
            addParam(params, "event_id", event_id);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("get_reminders", params));
    }

    /**
     * remind is a Number, so the string converter writes its JSON text into the form body: 24 goes
     * out as "24" and 24.0 as "24.0".
     */
    public static Single<JsonObject> setReminder(Number remind, String event_id, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(3);
            addParam(params, "hours", remind);
            addParam(params, "event_id", event_id);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("set_reminder", params));
    }

    /**
     * Takes the same three fields as setReminder, posted to remove_reminder.
     */
    public static Single<JsonObject> removeReminder(Number remind, String event_id, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(3);
            addParam(params, "hours", remind);
            addParam(params, "event_id", event_id);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("remove_reminder", params));
    }

    public static Single<JsonObject> pushToken(String push_token, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(2);
            addParam(params, "push_token", push_token);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("push_token", params));
    }

    public static Single<JsonObject> logOff(String push_token, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(2);
            addParam(params, "push_token", push_token);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("logoff", params));
    }

    /**
     * Credentials go in the form-encoded POST body rather than the URL query; newUser sends the
     * same two fields.
     */
    public static Single<JsonObject> login(String mail, String pass) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(2);
            addParam(params, "mail", mail);
            addParam(params, "pass", pass);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("login", params));
    }

    public static Single<JsonObject> newUser(String mail, String pass) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(2);
            addParam(params, "mail", mail);
            addParam(params, "pass", pass);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("new_user", params));
    }

    public static Single<JsonObject> remindPassword(String mail) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(1);
            addParam(params, "mail", mail);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("remind_password", params));
    }

    public static Single<JsonObject> getBanners(String token, String type) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(2);
            addParam(params, "token", token);
            addParam(params, "type", type);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("get_banners", params));
    }

    public static Single<JsonObject> getEvents(String month, String year, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(3);
            addParam(params, "month", month);
            addParam(params, "year", year);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("get_events", params));
    }

    public static Single<JsonObject> getAllEvents(String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(1);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("get_all_events", params));
    }

    public static Single<JsonObject> getPOIList(String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(1);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("get_poi_list", params));
    }


    /**
     * data may be any object. As a non-String field value it is sent as its Gson JSON, so a map
     * with key name and value A becomes the field value {"name":"A"}, while a String is sent as
     * is.
     */
    public static Single<JsonObject> registrationForSeminar(String event_id, Object data, String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(3);
            addParam(params, "event_id", event_id);
            addParam(params, "data", data);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("registrationForSeminar", params));
    }

    public static Single<JsonObject> registrationGetMyInfo(String token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(1);
            addParam(params, "token", token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.get("registrationGetMyInfo", params));
    }

    /**
     * Posts only id_token, with no app token; loginVK does the same for its own func.
     */
    public static Single<JsonObject> loginFB(String id_token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(1);
            addParam(params, "id_token", id_token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("loginFB", params));
    }

    public static Single<JsonObject> loginVK(String id_token) {
        return Single.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>(1);
            addParam(params, "id_token", id_token);
            return params;
        }).flatMap(params -> AlefQuery.getInstance().internalApi.post("loginVK", params));
    }

    private interface InternalApi {

        @Streaming
        @GET("/mp3/{audio_name}")
        Single<ResponseBody> getMp3(@Path(value = "audio_name", encoded = true) String id);

        /**
         * The leading slash makes the path absolute, so it replaces any path in the address given
         * to setAddress; func picks the server operation, as in func=login.
         */
        @GET("/api/api.php")
        Single<JsonObject> get(@Query("func") String func, @QueryMap Map<String, Object> params);

        /**
         * Sent as application/x-www-form-urlencoded, with each map value turned into text by the
         * second converter factory.
         */
        @FormUrlEncoded
        @POST("/api/api.php")
        Single<JsonObject> post(@Query("func") String func, @FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @PUT("/")
        Single<JsonObject> put(@Query("func") String func, @FieldMap Map<String, Object> params);

        @DELETE("/")
        Single<JsonObject> delete(@Query("func") String func, @QueryMap Map<String, Object> params);

        /**
         * Each part's name and body come from the map; file parts are built by addParam.
         */
        @Multipart
        @POST("/")
        Single<JsonObject> multipart(@Query("func") String func, @PartMap Map<String, Object> params);
    }
}
