package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.app";
  public static final String BUILD_TYPE = "release";
  public static final String NELI_AI_API_KEY = "YOUR_NELI_AI_API_KEY";
  public static final String NELITV_API_KEY = "YOUR_NELITV_API_KEY";
  public static final String TMDB_API_KEY = "${neli.tmdbApiKey}";
  public static final String FIREBASE_API_KEY = "${neli.firebaseApiKey}";
  public static final String GOOGLE_WEB_CLIENT_ID = "${neli.googleWebClientId}";
  public static final String NELIPLAY_CATALOG_API_BASE = "YOUR_NELIPLAY_CATALOG_API_BASE";
  public static final String HARAKAPAY_API_KEY = "YOUR_HARAKAPAY_API_KEY";
  public static final String HONGNIU_PRIMARY_JSON_URL = "https://www.hongniuzy2.com/api.php/provide/vod/at/josn/";
  public static final String HONGNIU_LOCOMOTIVE_BACKUP_URL = "http://cj.hongniuzy1.com";
  public static final String HONGNIU_GENERAL_XML_URL = "https://www.hongniuzy2.com/api.php/provide/vod/at/xml/";
  public static final String HONGNIU_HNM3U8_JSON_URL = "https://www.hongniuzy2.com/api.php/provide/vod/from/hnm3u8/at/josn/";
  public static final String HONGNIU_HNM3U8_XML_URL = "https://www.hongniuzy2.com/api.php/provide/vod/from/hnm3u8/at/xml/";
  public static final String HONGNIU_HNYUN_XML_URL = "https://www.hongniuzy2.com/api.php/provide/vod/from/hnyun/at/xml/";
  public static final String HONGNIU_BACKUP_XML_URL = "https://www.hongniuzy3.com/api.php/provide/vod/at/xml/";
  public static final String HONGNIU_BACKUP_HNM3U8_XML_URL = "https://www.hongniuzy3.com/api.php/provide/vod/from/hnm3u8/at/xml/";
  public static final String HONGNIU_BACKUP_HNYUN_XML_URL = "https://www.hongniuzy3.com/api.php/provide/vod/from/hnyun/at/xml/";
  public static final String HONGNIU_PARSER_PRIMARY_URL = "https://www.hnjiexi.com/m3u8/?url=";
  public static final String HONGNIU_PARSER_BACKUP_URL = "https://www.hongniujiexi.com/m3u8/?url=";
  public static final String CAST_RECEIVER_BASE_URL = "https://cast-receiver.example";
  public static final String ADMIN_EMAILS = "${neli.adminEmails}";
  public static final int VERSION_CODE = 205;
  public static final String VERSION_NAME = "2.5";
}
