/*
 * Fetches live channels, catch-up videos, on-demand films and episodes, series, categories and
 * program schedules from a remote JSON service, and turns them into content objects. Each fetch
 * method builds a query URL, gets the response text from a BaseService created on first use, and
 * hands that text to a matching parser; most failures are swallowed and come back as null. Several
 * parsers also refill static caches (channel groups, films, episodes, series, categories,
 * schedules) that every instance shares. Lookup methods such as getVideoFromSeries only read those
 * caches, so getAllVOD must have run first. The single instance, run as a Runnable, refreshes the
 * whole schedule map once per period.
 */
package ak.tvviet12.task;

import ak.tvviet12.content.Category;
import ak.tvviet12.content.Channel;
import ak.tvviet12.content.Schedule;
import ak.tvviet12.content.Series;
import ak.tvviet12.content.Video;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.AKShareStore;

import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transporter implements Runnable {
	protected final long mRefreshPeriod = 1000 * 60 * 60;// 1 hour
	protected String CHANNEL_TV = "http://streamhub.example/api/channel?&p=HLS";
	protected String CHANNEL_TVOD = "http://streamhub.example/api/tvod?";
    protected String VOD = "http://streamhub.example/api/vod?";
    protected String SERIES = "http://streamhub.example/api/series?";
    protected String CATEGORIES = "http://streamhub.example/api/categories?";
	protected String SCHEDULE_TV = "http://streamhub.example/api/schedule?";
	protected String SCHEDULE_FULL = "http://streamhub.example/api/scheduleAll?";
	protected String REGISTER_URL = "http://streamhub.example/api/register";
	protected String LOGIN_URL = "http://streamhub.example/api/login";
	protected String DEACTIVATE_ACCOUNT_URL = "http://streamhub.example/api/deactivate";
	protected String ADS_URL = "http://streamhub.example/api/ads";
	protected String IPCHECK_URL = "http://streamhub.example/api/checkIP";
	protected static String FORGOT_URL = "http://streamhub.example/user/forgot.html";
	
	/**
	 * Per-channel schedules keyed by channel name, written only by parserJsonScheduleAll. Entries
	 * are replaced one by one and the map is never cleared, so a channel missing from a newer
	 * response keeps its older schedule.
	 */
	protected static ConcurrentHashMap<String, Schedule> mScheduleMap = new ConcurrentHashMap<String, Schedule>();
	/**
	 * Rebuilt by parserJsonChannel on every successful parse; getAllGroup serves it as a cache
	 * while it is non-empty.
	 */
	protected static ArrayList<Category> mChannelGroups = new ArrayList<Category>();
    /**
     * VOD entries whose TYPE is 0, searched by getVideoFromCategories.
     */
    protected static ArrayList<Video> mFilmList = new ArrayList<Video>();
    /**
     * VOD entries with any TYPE other than 0, searched by getVideoFromSeries.
     */
    protected static ArrayList<Video> mEpisodeList = new ArrayList<Video>();
    protected static ArrayList<Series> mSeriesList = new ArrayList<Series>();
    protected static ArrayList<Series> mCategoriesList = new ArrayList<Series>();

	protected static long mRefreshVoDTime = 0;
    protected static long mRefreshSeriesTime = 0;
    protected static long mRefreshCategoriesTime = 0;
	protected static Transporter instance;

	/**
	 * Created on the first network call by whichever method needs it first, then reused by all
	 * later calls.
	 */
	private BaseService base;
	
	public static String STREAMING_SERVER = "";

	protected Transporter() {
	}
	
	public void Init(InputStream is){};

	@Override
	public void run() {
		// The loop never ends, and the sleep comes first, so the first schedule refresh happens
		// one full period after the thread starts rather than at once.
		while (true) {
			try {
				Thread.sleep(mRefreshPeriod);
				// Credentials are read again on every pass, so a login made after the thread
				// started is used at the next refresh.
				AKSecureStore store = AKSecureStore.getInstance(null);
				String username = store.getUsername();
				String password = store.getPassword();
				getScheduleAll(username, password);
			} catch (Exception e) {
				System.out.println("Error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Creates the shared instance lazily on the first call; the constructor is protected, so other
	 * code obtains it here.
	 */
	public static Transporter getInstance() {
		if (instance == null) {
			instance = new Transporter();
		}
		return instance;
	}

	public List<Channel> getAllChannelTV(String username, String password) {
		// Username and password are percent-encoded so that characters such as '&' or '=' cannot
		// split the query into extra parameters.
		String url = CHANNEL_TV + "&user="+ Uri.encode(username) + "&pass=" + Uri.encode(password);
		if (base == null) {
			base = new BaseService();
		}

		List<Channel> lstChannelData = null;
		try {
			// Any failure in fetching or parsing leaves the list null, so callers cannot tell a
			// network error from a malformed response.
			String rspData = base.getJsonString(url);
			lstChannelData = parserJsonChannel(rspData);
		} catch (Exception e) {
		}
		return lstChannelData;
	}

	public ArrayList<Category> getAllGroup(String username, String password){
		// A non-empty group cache is returned without a network call. An empty one, after a
		// response with no grouped channels, causes a fresh fetch on every call.
		if (mChannelGroups.size() > 0){
			return mChannelGroups;
		}
		// The group list is filled as a side effect of parsing the channel response; the returned
		// channel list is only checked for null.
		if (getAllChannelTV(username, password) == null) {
			return null;
		}
		return mChannelGroups;
	}
	
	/**
	 * Parses the CHANNEL array into channels and, as a side effect, replaces mChannelGroups with
	 * one category per distinct GROUP value. It returns an empty list when the key is absent, and
	 * null when the text is not valid JSON or a field has the wrong type.
	 */
	public List<Channel> parserJsonChannel(String rspData) {
		List<Channel> lstChannelData = new ArrayList<Channel>();
		Map<String, ArrayList<Channel>> map = new HashMap<String, ArrayList<Channel>>();
		JSONObject rspObjListChannelData;
		try {
			rspObjListChannelData = new JSONObject(rspData);
			if (rspObjListChannelData.has("CHANNEL")) {
				JSONArray rspArrListChannelData = rspObjListChannelData
						.getJSONArray("CHANNEL");
				for (int i = 0; i < rspArrListChannelData.length(); i++) {
					JSONObject objJson = rspArrListChannelData
							.getJSONObject(i);
					if (objJson != null) {
						// Every parsed channel is marked free, and its name is copied to both the
						// name and the static name.
						Channel chn = new Channel(Channel.Type.TV_ONLINE);
						chn.setFree(true);
                        String group;
						if (objJson.has("ID")) {
							int id = objJson.getInt("ID");
							chn.setId(id);
						}
						if (objJson.has("RECORD")) {
							int rec = objJson.getInt("RECORD");
							chn.setRecordable(rec);
						}
						
						if (objJson.has("NAME")) {
							String name = objJson.getString("NAME");
							chn.setName(name);
							chn.setStaticName(name);
						}
						if (objJson.has("DESCRIPTION")) {
							String flag = objJson.getString("DESCRIPTION");
							chn.setFlag(flag);
						}
						// A channel without GROUP still goes into the returned list but belongs to
						// no category. Channels with the same group value are collected in
						// response order.
						if (objJson.has("GROUP")) {
                            group = objJson.getString("GROUP");
							chn.setGroup(group);
                            if (map.containsKey(group)) {
                                ArrayList<Channel> channels = map.get(group);
                                channels.add(chn);
                            }else {
                                ArrayList<Channel> channels = new ArrayList<>();
                                channels.add(chn);
                                map.put(group, channels);
                            }
						}
						
						if (objJson.has("THUMBAIL")) {
							String logo = objJson.getString("THUMBAIL");
							chn.setLogo(logo);
						}
						if (objJson.has("LINK")) {
							String link = objJson.getString("LINK");
							chn.setLink(link);
                        }
						lstChannelData.add(chn);
					}
				}

			}

			// This line runs only after the whole array parsed without error, so a malformed
			// response leaves the previous groups untouched.
			mChannelGroups.clear();
			// groups are listed in name order
			TreeMap<String, ArrayList<Channel>> sortedMap = new TreeMap<>();
			sortedMap.putAll(map);

            Set<Map.Entry<String, ArrayList<Channel>>> set = sortedMap.entrySet();
            Iterator<Map.Entry<String, ArrayList<Channel>>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<Channel>> entry = iterator.next();
                Category chGrp = new Category();
                chGrp.setFree(true);
                chGrp.setName(entry.getKey());
                // The group key serves as both the display name and the flag of the category.
                chGrp.setFlag(entry.getKey());
                chGrp.setmChannelList(entry.getValue());
                mChannelGroups.add(chGrp);
            }

		} catch (JSONException e) {
			// Any JSONException, even one late in the array, discards the channels parsed so far.
			lstChannelData = null;
		}
		return lstChannelData;
	}

	public List<Video> getChannel_TVOD(String params) {
		// params is appended as given, so the caller must supply an already encoded query string.
		String url = CHANNEL_TVOD + params;
		if (base == null) {
			base = new BaseService();
		}

		List<Video> lstVideo = null;
		try {
			String rspData = base.getJsonString(url);
			lstVideo = parserJsonVideo(rspData);

		} catch (Exception e) {
		}
		return lstVideo;
	}

    /**
     * Returns nothing; its result is visible only through mFilmList and mEpisodeList, which
     * parserJsonVOD replaces.
     */
    public void getAllVOD(String params) {
        String url = VOD + params;
        if (base == null) {
            base = new BaseService();
        }


        try {
            String rspData = base.getJsonString(url);
            parserJsonVOD(rspData);

        } catch (Exception e) {
        }

    }

    public List<Series> getAllSeries(String params) {
        String url = SERIES + params;
        if (base == null) {
            base = new BaseService();
        }

        List<Series> lstSeries = null;
        try {
            String rspData = base.getJsonString(url);
            lstSeries = parserJsonSeries(rspData);

        } catch (Exception e) {
        }
        return lstSeries;
    }

    public List<Series> getAllCategories(String params) {
        String url = CATEGORIES + params;
        if (base == null) {
            base = new BaseService();
        }

        List<Series> lstSeries = null;
        try {
            String rspData = base.getJsonString(url);
            lstSeries = parserJsonCategories(rspData);

        } catch (Exception e) {
        }
        return lstSeries;
    }

	/**
	 * An entry is skipped when PROGRAMNAME or THUMBAIL is present but empty; an entry that lacks
	 * either key is still kept. Example: a thumbnail of "" drops the video, while a missing
	 * THUMBAIL key keeps it with no picture.
	 */
	public List<Video> parserJsonVideo(String rspData) {
		List<Video> lstVideo = new ArrayList<Video>();
		JSONObject rspObjListVideoData;
		JSONObject objJson;
		try {
			rspObjListVideoData = new JSONObject(rspData);
			JSONArray rspArrListVideoData = null;
			if (rspObjListVideoData.has("VIDEO")) {
				rspArrListVideoData = rspObjListVideoData
						.getJSONArray("VIDEO");
				for (int i = 0; i < rspArrListVideoData.length(); i++) {
					objJson = rspArrListVideoData.getJSONObject(i);
					if (objJson != null) {
						Video vid = new Video();
						
						if (objJson.has("PROGRAMNAME")) {
							if (TextUtils.isEmpty(objJson
									.getString("PROGRAMNAME"))) {
								continue;
							}
							String title = objJson.getString("PROGRAMNAME");
							vid.setTitle(title);
						}
						
						if (objJson.has("THUMBAIL")) {
							if (TextUtils.isEmpty(objJson.getString("THUMBAIL"))) {
								continue;
							}
							String thumbnail = objJson.getString("THUMBAIL");
							vid.setPictureUrl(thumbnail);
						}
						
						// STARTTIME is stored unchanged as the video's date string.
						if (objJson.has("STARTTIME")) {
							String date = objJson.getString("STARTTIME");
							vid.setDate(date);
						}
						
						if (objJson.has("FILENAME")) {
							String path = objJson.getString("FILENAME");
							vid.setMp4Path(path);
						}
						
						lstVideo.add(vid);
					}
				}

			}
		} catch (JSONException e) {
			// A malformed response yields null instead of a partial list.
			lstVideo = null;
		}
		return lstVideo;
	}

    /**
     * Splits the VOD array by TYPE into films and episodes and replaces the two static caches only
     * after a complete parse. An entry without a TYPE key goes into neither list, and entries with
     * an empty ID or TITLE are skipped.
     */
    public void parserJsonVOD(String rspData) {
        List<Video> films = new ArrayList<Video>();
        List<Video> episodes = new ArrayList<Video>();

        JSONObject rspObjListVideoData;
        JSONObject objJson;
        try {
            rspObjListVideoData = new JSONObject(rspData);
            JSONArray rspArrListVideoData = null;
            if (rspObjListVideoData.has("VOD")) {
                rspArrListVideoData = rspObjListVideoData
                        .getJSONArray("VOD");
                for (int i = 0; i < rspArrListVideoData.length(); i++) {
                    objJson = rspArrListVideoData.getJSONObject(i);
                    if (objJson != null) {
                        Video vid = new Video();

                        if (objJson.has("ID")) {
                            if (TextUtils.isEmpty(objJson.getString("ID"))) {
                                continue;
                            }
                            String id = objJson.getString("ID");
                            vid.setID(id);
                        }

                        if (objJson.has("TITLE")) {
                            if (TextUtils.isEmpty(objJson.getString("TITLE"))) {
                                continue;
                            }
                            String title = objJson.getString("TITLE");
                            vid.setTitle(title);
                        }

                        if (objJson.has("DESCRIPTION")) {
                            String des = objJson.getString("DESCRIPTION");
                            vid.setDescription(des);
                        }

                        if (objJson.has("THUMBAIL")) {
                            String thumbnail = objJson.getString("THUMBAIL");
                            vid.setPictureUrl(thumbnail);
                        }

                        if (objJson.has("DURATION")) {
                            // optInt yields 0 for a missing or non-numeric value, which formats as
                            // "0:0:00"; the date field here holds a duration, not a calendar date.
                            String date = formatTime(objJson.optInt("DURATION"));
                            vid.setDate(date);
                        }

                        if (objJson.has("FILENAME")) {
                            String path = objJson.getString("FILENAME");
                            vid.setMp4Path(path);
                        }

                        if (objJson.has("TYPE")) {
                            int type = objJson.getInt("TYPE");
                            // TYPE 0 marks a film, which carries a group and a category ID. Any
                            // other value marks an episode, which carries only a series ID.
                            if (type == 0)
                            {
                                if (objJson.has("GROUP")) {
                                    String group = objJson.getString("GROUP");
                                    vid.setGroup(group);
                                }

                                if (objJson.has("CATEGORY_ID")) {
                                    int cat_id = objJson.getInt("CATEGORY_ID");
                                    vid.setCategoryID(cat_id);
                                }
                                films.add(vid);
                            }
                            else {
                                if (objJson.has("SERIES_ID")) {
                                    int series = objJson.getInt("SERIES_ID");
                                    vid.setSeriesID(series);
                                }
                                episodes.add(vid);
                            }
                            vid.setType(type);
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // Nulling both lists makes the checks below skip the cache update, so a bad response
            // keeps the previous films and episodes.
            films = null;
            episodes = null;
        }
        if (films != null) {
            mFilmList.clear();
            mFilmList.addAll(films);
        }
        if (episodes != null) {
            mEpisodeList.clear();
            mEpisodeList.addAll(episodes);
        }
    }

    /**
     * Returns the shared mSeriesList, not the local list. After a parse failure, callers therefore
     * receive the previous series unchanged, or an empty list if none were ever loaded.
     */
    public List<Series> parserJsonSeries(String rspData) {
        List<Series> seriesList = new ArrayList<Series>();

        JSONObject rspObjListVideoData;
        JSONObject objJson;
        try {
            rspObjListVideoData = new JSONObject(rspData);
            JSONArray rspArrListVideoData = null;
            if (rspObjListVideoData.has("SERIES")) {
                rspArrListVideoData = rspObjListVideoData
                        .getJSONArray("SERIES");
                for (int i = 0; i < rspArrListVideoData.length(); i++) {
                    objJson = rspArrListVideoData.getJSONObject(i);
                    if (objJson != null) {
                        Series serie = new Series();

                        if (objJson.has("ID")) {
                            // An ID or TITLE present but empty skips the entry; a missing key
                            // keeps it with that field unset.
                            if (TextUtils.isEmpty(objJson.getString("ID"))) {
                                continue;
                            }
                            String id = objJson.getString("ID");
                            serie.setID(id);
                        }

                        if (objJson.has("TITLE")) {
                            if (TextUtils.isEmpty(objJson.getString("TITLE"))) {
                                continue;
                            }
                            String title = objJson.getString("TITLE");
                            serie.setTitle(title);
                        }

                        if (objJson.has("DESCRIPTION")) {
                            String des = objJson.getString("DESCRIPTION");
                            serie.setDescription(des);
                        }

                        if (objJson.has("THUMBAIL")) {
                            String thumbnail = objJson.getString("THUMBAIL");
                            serie.setPictureUrl(thumbnail);
                        }


                        seriesList.add(serie);
                    }
                }

            }
        } catch (JSONException e) {
            seriesList = null;
        }
        if (seriesList != null) {
            mSeriesList.clear();
            mSeriesList.addAll(seriesList);
        }
        return mSeriesList;
    }

    /**
     * Reads the CATEGORIES array into Series objects, using the same field rules as
     * parserJsonSeries, and returns the shared mCategoriesList, which is replaced only after a
     * complete parse.
     */
    public List<Series> parserJsonCategories(String rspData) {
        List<Series> categories = new ArrayList<Series>();

        JSONObject rspObjListVideoData;
        JSONObject objJson;
        try {
            rspObjListVideoData = new JSONObject(rspData);
            JSONArray rspArrListVideoData = null;
            if (rspObjListVideoData.has("CATEGORIES")) {
                rspArrListVideoData = rspObjListVideoData
                        .getJSONArray("CATEGORIES");
                for (int i = 0; i < rspArrListVideoData.length(); i++) {
                    objJson = rspArrListVideoData.getJSONObject(i);
                    if (objJson != null) {
                        Series cate = new Series();

                        if (objJson.has("ID")) {
                            if (TextUtils.isEmpty(objJson.getString("ID"))) {
                                continue;
                            }
                            String id = objJson.getString("ID");
                            cate.setID(id);
                        }

                        if (objJson.has("TITLE")) {
                            if (TextUtils.isEmpty(objJson.getString("TITLE"))) {
                                continue;
                            }
                            String title = objJson.getString("TITLE");
                            cate.setTitle(title);
                        }

                        if (objJson.has("DESCRIPTION")) {
                            String des = objJson.getString("DESCRIPTION");
                            cate.setDescription(des);
                        }

                        if (objJson.has("THUMBAIL")) {
                            String thumbnail = objJson.getString("THUMBAIL");
                            cate.setPictureUrl(thumbnail);
                        }


                        categories.add(cate);
                    }
                }

            }
        } catch (JSONException e) {
            categories = null;
        }
        if (categories != null) {
            mCategoriesList.clear();
            mCategoriesList.addAll(categories);
        }
        return mCategoriesList;
    }

    /**
     * Linear scan of the cached episodes. It returns an empty list if getAllVOD has not loaded
     * them or if no episode carries the given series ID.
     */
    public List<Video> getVideoFromSeries(int series_id) {
        List<Video> lstVODs = new ArrayList<Video>();
        if (mEpisodeList != null) {
            for (int i = 0; i < mEpisodeList.size(); i++) {
                Video vod = mEpisodeList.get(i);
                if (vod.getSeriesID() == series_id){
                    lstVODs.add(vod);
                }
            }
        }
        return lstVODs;
    }

    /**
     * Matches films by category ID with a linear scan; the result is always a new list, empty when
     * nothing matches.
     */
    public List<Video> getVideoFromCategories(int categories_id) {
        List<Video> lstVODs = new ArrayList<Video>();
        if (mFilmList != null) {
            for (int i = 0; i < mFilmList.size(); i++) {
                Video vod = mFilmList.get(i);
                if (vod.getCategoryID() == categories_id){
                    lstVODs.add(vod);
                }
            }
        }
        return lstVODs;
    }
    
    /**
     * Fetches one channel's schedule. The channel name is percent-encoded like the credentials,
     * and the result is null on any fetch or parse failure.
     */
    public Schedule getAllScheduleTV(String username, String password, String channel) {
		String url = SCHEDULE_TV + "&user="+ Uri.encode(username) + "&pass=" + Uri.encode(password) + "&channel=" + Uri.encode(channel);
		if (base == null) {
			base = new BaseService();
		}
		
		Schedule schedule = null;
		try {
			String rspData = base.getJsonString(url);
			schedule = parserJsonSchedule(rspData);
			
		} catch (Exception e) {
		}
		return schedule;
	}
    
    /**
     * The parsed schedules reach callers only through mScheduleMap; nothing is returned and
     * failures are ignored.
     */
    public void getScheduleAll(String username, String password) {
		if (base == null) {
			base = new BaseService();
		}
		try {
			parserJsonScheduleAll(base.getJsonString(SCHEDULE_FULL + "&user=" + Uri.encode(username) + "&pass=" + Uri.encode(password)));
		} catch (Exception e) {
		}
	}

	/**
	 * Fills epgList with one map per program, holding the keys "name" and "time". A LIST item that
	 * lacks name or start_time throws, and the whole schedule becomes null.
	 */
	public Schedule parserJsonSchedule( String rspData) {
		Schedule schedule = null;
        JSONObject rspObjListSchedule;
        try {
        	rspObjListSchedule = new JSONObject(rspData);
        	schedule = new Schedule();
        	if (rspObjListSchedule.has("CHANNELNAME")) {
        		String channel = rspObjListSchedule.getString("CHANNELNAME");
        		schedule.channel = channel;
        	}
        	
        	if (rspObjListSchedule.has("DATE")) {
        		String date = rspObjListSchedule.getString("DATE");
        		schedule.date = date;
        	}
        	
        	if (rspObjListSchedule.has("LIST")) {
        		JSONArray ja = rspObjListSchedule.getJSONArray("LIST");				
				List<Map<String, String>> epgList = new ArrayList<Map<String, String>>();
				for (int j = 0; j < ja.length(); j++) {
					JSONObject obj = ja.getJSONObject(j);
					if (obj != null) {
						Map<String, String> programs = new HashMap<String, String>(2);
						programs.put("name", obj.getString("name"));
						programs.put("time", obj.getString("start_time"));
						epgList.add(programs);
					}
				}
				schedule.epgList = epgList;        		
        	}
        } catch (JSONException e) {
        	schedule = null;
        }
		return schedule;
	}
	
	/**
	 * Unlike parserJsonSchedule, this fills originEpgList, and every channel shares the single
	 * top-level DATE.
	 */
	public void parserJsonScheduleAll( String rspData) {
		JSONObject rspObjListSchedule;
        try {
        	rspObjListSchedule = new JSONObject(rspData);
        	String date = "";
        	String channel = "";
        	
        	if (rspObjListSchedule.has("DATE")) {
        		date = rspObjListSchedule.getString("DATE");
        	}
        	
        	if (rspObjListSchedule.has("CHANNELS")) {
        		JSONArray channels = rspObjListSchedule.getJSONArray("CHANNELS");
        		int n = channels.length();
        		
        		for (int i = 0; i < n; i++) {
        			JSONObject objChannel = channels.getJSONObject(i);
        			if (objChannel != null) {
        				Schedule schedule = new Schedule();
        				schedule.date = date;
        				
        				if (objChannel.has("CHANNELNAME")) {
            				// channel is declared outside the loop, so an entry without
            				// CHANNELNAME is stored under the previous entry's name, or under the
            				// empty string if it comes first, and replaces that entry.
            				channel = objChannel.getString("CHANNELNAME");
            				schedule.channel = channel;
            			}
        				
        				if (objChannel.has("LIST")) {
        					JSONArray ja = objChannel.getJSONArray("LIST");				
        					List<Map<String, String>> epgList = new ArrayList<Map<String, String>>();
        					
        					int k = ja.length();        					
        					for (int j = 0; j < k; j++) {
        						JSONObject obj = ja.getJSONObject(j);
        						if (obj != null) {
        							Map<String, String> programs = new HashMap<String, String>(2);
        							programs.put("name", obj.getString("name"));
        							programs.put("time", obj.getString("start_time"));
        							epgList.add(programs);
        						}
        					}
        					schedule.originEpgList = epgList;        		
        				}

        				// Each channel is put into the map as soon as it is parsed, so a
        				// JSONException later in the array leaves the earlier channels already
        				// updated.
        				mScheduleMap.put(channel, schedule);
        			}
        		}
        	}
        } catch (JSONException e) {
        }
	}
	
	/**
	 * Returns the raw response text, or null if the post throws.
	 */
	public String register(String username, String password, String pin, String mail) {
		if (base == null) {
			base = new BaseService();
		}
			
		String rspData = null;
		try {
			rspData = base.doPost(REGISTER_URL, username, password, pin, mail);		
		} catch (Exception e) {			
		}
		return rspData;
	}
	
	/**
	 * Succeeds only when the response JSON has an integer error field equal to 0, in which case it
	 * returns "0". Any other value, a missing field, bad JSON or a network failure all give null.
	 */
	public String login(String user, String pass, AKShareStore shareStore, AKSecureStore secureStore) {
		if (base == null) {
			base = new BaseService();
		}
			
		String rspData;
		try {
			rspData = base.doPost(LOGIN_URL, user, pass, null, null);		
			JSONObject rspObj = new JSONObject(rspData);
			if (rspObj.has("error")) {
				if (rspObj.getInt("error") == 0) {
					return "0";
				}
			}			
		} catch (Exception e) {			
		}				
		return null;
	}
	
	public String login2(String user, String pass, AKShareStore shareStore, AKSecureStore secureStore) {
		return null;		
	}
	
	public boolean deactivateAccount(String username, String password) {
		return false;
	}
	
	public String[] getAds() {
		return null;
	}
	
	public String checkIP() {
		return "";
	}
	
	/**
	 * Converts seconds to "h:m:00", dropping the seconds and leaving minutes unpadded. Example:
	 * 3725 gives hour 1 and minutes (3725 - 3600) / 60 = 2, hence "1:2:00".
	 */
	private String formatTime(int duration) {
		int hour = duration/3600;
		int min = (duration - hour*3600)/60;
		String strTime = String.valueOf(hour) + ":" + String.valueOf(min) + ":00";

		return strTime;
	}

	public static String getForgotURL() {
		return FORGOT_URL;
	}

}
