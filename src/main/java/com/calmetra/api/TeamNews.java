/*
 * Builds team news items from server JSON and fetches them for the current portal and the
 * signed-in user. Both fetch methods append portal and id parameters to a fixed path prefix,
 * download JSON through MtsApi and hand it to a parser. A null download becomes a null result.
 * List parsing makes one blank instance per element through the private constructor and lets the
 * base class fill it. Any failure yields null rather than a partial list.
 */
package com.calmetra.api;

import com.calmetra.MtsApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamNews extends News {
    /**
     * Leaves every field unset; parseFromJson relies on it to get a blank instance for the base
     * parser to fill.
     */
    private TeamNews (){
    }

    public TeamNews (
            float rating,
            boolean featured,
            boolean promoted,
            int cheers,
            int commentCount,
            ArrayList<Long> images,
            long id,
            AuthorInfo author,
            EditorInfo editor,
            String title,
            String teaser,
            MtsDate date,
            int type
    ) {
        super(rating, featured, promoted, cheers, commentCount, images, id, author, editor, title, teaser, date, type);
    }

    public TeamNews (
            float rating,
            boolean featured,
            boolean promoted,
            int cheers,
            int commentCount,
            ArrayList<Long> images,
            long id,
            AuthorInfo author,
            EditorInfo editor,
            String title,
            String teaser,
            String text,
            MtsDate date,
            int type
    ) {
        super(rating, featured, promoted, cheers, commentCount, images, id, author, editor, title, teaser, text, date, type);
    }

    /**
     * Returns null for null input and an empty list for an empty array. One bad element discards
     * the whole list, because every catch returns null.
     */
    public static ArrayList<TeamNews> parseFromJson(JSONArray data) {
        if (data != null) {
            ArrayList<TeamNews> listNews = new ArrayList<TeamNews>();
            try {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jnews = data.getJSONObject(i);
                    TeamNews news = new TeamNews();
                    // The cast assumes the base parser returns an instance that is a TeamNews; any
                    // other type throws ClassCastException, which the last catch turns into a null
                    // result.
                    news = (TeamNews)News.parseFromJson(jnews, news);
                    listNews.add(news);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (NumberFormatException e){
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return listNews;
        } else {
            return null;
        }
    }

    private static final String MTS_TEAM_NEWS_FEED_PATH = "user/teams/news/?";
    private static final String MTS_TEAM_STORY_NEWS_PATH = "user/teams/news/item/?";

    /**
     * For portal 11 and id 5 the path ends in portal_id=11&story_id=5. The single story is parsed
     * as PortalNews, not TeamNews.
     */
    public static PortalNews getById(long id) {
        String path = MTS_TEAM_STORY_NEWS_PATH +
                String.format("portal_id=%s&story_id=%s", MtsApp.getPortalId(), Long.toString(id));

        JSONObject data = MtsApi.downloadStreamAsJsonObject(path);

        if (data == null) {
            return null;
        } else {
            return PortalNews.parseFromJson(data);
        }
    }

    /// returns the team news for the current user, or null on failure
    public static ArrayList<TeamNews> getTeamNews() {
        // When no one is signed in this is -1, and it is sent unchanged in the query.
        long userId = User.getId();
        String path = MTS_TEAM_NEWS_FEED_PATH +
                String.format("portal_id=%s&user_id=%s", MtsApp.getPortalId(), userId);

        JSONArray data = MtsApi.downloadStreamAsJsonArray(path);

        if (data == null) {
            return null;
        } else {
            return TeamNews.parseFromJson(data);
        }
    }
}
