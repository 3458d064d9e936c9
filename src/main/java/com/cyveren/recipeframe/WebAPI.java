/*
 * Static factory methods that turn call arguments into request objects for a remote service. Each
 * joins HOST with an endpoint path, sometimes adding path segments such as an id or a last_id/size
 * page window, and fills a Param with form fields. Most start from getPostParam(context), send
 * getHeader(context) as headers and wrap the result in a CyverenProtocol. editUserCover instead
 * builds a CyverenUploadProtocol with an image part, and getEMagazineDetail builds a plain
 * Protocol for a URL the caller gives. No state is kept between calls; the context is passed on,
 * and the share and sync calls also read package meta-data or the UserInfo instance from it.
 */
package com.cyveren.recipeframe;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.ImageItem;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenProtocol;
import com.cyveren.webapi.CyverenUploadProtocol;
import com.cyveren.webapi.CyverenWebAPI;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request objects for the recipe, user, social-binding and app endpoints. Each method
 * only returns a Protocol and sends nothing itself. The last two constructor arguments are passed
 * the same way throughout: a refresh flag (true everywhere except the search calls and the
 * e-magazine call) and a cache level, CACHE_LEVEL_NONE or CACHE_LEVEL_DISK.
 */
public class WebAPI extends CyverenWebAPI {
    
    /**
     * The user id is a path segment, so each user has a distinct URL and its own disk-cached
     * reply.
     */
    public static Protocol getUserInfo(Context context, int userid, String own_id) {
        return new CyverenProtocol(context, HOST + "/user/info/" + userid, getPostParam(context), getHeader(context),
                true, Protocol.CACHE_LEVEL_DISK);
    }
    /**
     * Comments are paged through the path, with last_id as the cursor and size as the page length;
     * recipe 42, last_id 0 and size 20 give HOST + "/recipe/flatcomments/42/0/20".
     */
    public static Protocol getRecipeComment(Context context, int recipe_id, int last_id, int size) {
        return new CyverenProtocol(context, HOST + "/recipe/flatcomments/" + recipe_id + "/" + last_id + "/" + size,
                getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
    }
    /**
     * Starts from a fresh Param rather than getPostParam(context). Int arguments become strings
     * with + "", so reply_id 0 is sent as "0", and CLIENT_ID is added as "client".
     */
    public static Protocol getAddComment(Context context,int reply_id,int post_id, int recipe_id, int type, String comment, String user_id, int to_user_id) {
        return new CyverenProtocol(context, HOST + "/user/addrecipecomment",
                new Param().append("reply_id",reply_id+"").append("content", comment).append("user_id", user_id)
                        .append("post_id", post_id + "").append("recipe_id", recipe_id + "")
                        .append("to_user_id", to_user_id + "").append("type", type + "")
                        .append("client", CLIENT_ID + ""), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }
    /**
     * Also starts from a fresh Param. The path ends in a slash and carries no id; the comment is
     * named only by the comment_id form field.
     */
    public static Protocol getDeleteComment(Context context, String user_id, int comment_id) {
        return new CyverenProtocol(context, HOST + "/user/delrecipecomment/" , new Param().append("user_id", user_id + "").append("comment_id", comment_id + ""), getHeader(context),
				true, Protocol.CACHE_LEVEL_NONE);
    }
   
    
    public static Protocol getNewcount(Context context, int top_diary_id) {
        return new CyverenProtocol(context, HOST + "/diaries/unreadcount/" + top_diary_id, getPostParam(context),
                getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
    }
    /**
     * The log text goes out under "info", and the reply is not cached.
     */
    public static Protocol getAppLog(Context context, String log) {
        return new CyverenProtocol(context, HOST + "/app/log", getPostParam(context).append("info", log),
                getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }

    /**
     * refresh is passed straight through instead of the fixed true, so callers decide whether this
     * page is refreshed.
     */
    public static Protocol getSearchRecipes(Context context, boolean refresh, String query, String tag, int last_id, int size) {
        // Paging stays in the path while keyword and tag travel as form fields, so one query is
        // paged by changing only last_id.
        String url = HOST + "/recipe/search/" + last_id + "/" + size;
        return new CyverenProtocol(context, url, getPostParam(context).append("keyword", query)
                .append("tag", tag), getHeader(context), refresh, Protocol.CACHE_LEVEL_DISK);
    }
    public static Protocol synUserRecipes(Context context, String collection, String delete) {
        return new CyverenProtocol(context, HOST + "/user/syncrecipes", getPostParam(context)
                .append("collection", collection).append("delete", delete), getHeader(context),
                true, Protocol.CACHE_LEVEL_NONE);
    }
    public static Protocol synUserCollects(Context context,ArrayList<String> collects,ArrayList<String> delRecipeIds){
    	StringBuilder collection = new StringBuilder();
        for (int i = 0; i < collects.size(); i++) {
        	collection.append(collects.get(i));
            if (i < collects.size() - 1) {
            	collection.append(",");
            }
        }
        
       

        // The "id" field carries JSON text with two string arrays: collects ["12","34"] and
        // delRecipeIds ["7"] give {"collection":["12","34"],"delete":["7"]}. Empty lists give
        // empty arrays, but both lists must be non-null because size() is called on them.
        JSONObject jsonObj=new JSONObject();
        JSONArray jsonArray=new JSONArray();
        for(int i=0;i<collects.size();i++){
        	 jsonArray.put(collects.get(i));
        }
        
        // A JSONException on either put is only logged, so the request is still built with
        // whatever keys were added.
        try{
        	jsonObj.put("collection", jsonArray);	
        }catch(JSONException e){
        	Logger.w(e);
        }
        
        JSONArray delArray=new JSONArray();
        for(int i=0;i<delRecipeIds.size();i++){
        	delArray.put(delRecipeIds.get(i));
       	}
        
        try{
            jsonObj.put("delete", delArray);	
            }catch(JSONException e){
            	Logger.w(e);
           }
        String id =jsonObj.toString();
        // The user id comes from the UserInfo instance rather than from an argument, so the
        // request carries whatever userid that instance holds when this runs.
        return new CyverenProtocol(context, HOST + "/user/syncfavos",
                getPostParam(context).append("userid", UserInfo.getInstance(context).userid).append("id", id),
                getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
   }
   
    /**
     * Passes null for the headers instead of getHeader(context); getSaveUserFavorite does the
     * same.
     */
    public static Protocol getCancelFavorite(Context context,String user_id,int recipe_id){
    	return new CyverenProtocol(context, HOST + "/user/cancelCollect", getPostParam(context)
                .append("userid", user_id + "").append("recipe_id", recipe_id + ""), null,
                true, Protocol.CACHE_LEVEL_NONE);
    }
    
 public static Protocol getSaveUserFavorite(Context context, String uid, int id) {
        
        return new CyverenProtocol(context, HOST + "/user/addCollect", getPostParam(context)
                .append("userid", uid + "").append("recipe_id", id + ""), null,
                true, Protocol.CACHE_LEVEL_NONE);
    }
    
    /**
     * The user_id argument is sent under the key "author_id".
     */
    public static Protocol getRecipeDetail(Context context, int recipe_id, String user_id) {
        return new CyverenProtocol(context, HOST + "/recipe/detail/" + recipe_id, getPostParam(context).append(
                "author_id", user_id), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
    }
    public static Protocol getUserFavorites(Context context, String user_id, int last_id, int size, String tag) {
        // The user id and page window are path segments, and tag is a form field.
        return new CyverenProtocol(context, HOST + "/user/favorites/" + user_id + "/" + last_id + "/" + size,
                getPostParam(context).append("tag", tag), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
    }
    
    
    public static Protocol getTagSearchRecipes(Context context, boolean refresh, String query, int order, int last_id,
            int size) {
        // The query is sent under "tag" and order as its decimal string. Paging works as in
        // getSearchRecipes.
        String url = HOST + "/recipe/tagsearch/" + last_id + "/" + size;
        return new CyverenProtocol(context, url, getPostParam(context).append("tag", query)
                .append("order", order + ""), getHeader(context), refresh, Protocol.CACHE_LEVEL_DISK);
    }
    public static Protocol locationsCityByDish(Context context, String name, String location_id, int last_id, int size) {
        // location_type is fixed to "1", name goes out as "query" and location_id as "city_id".
        // Results are not cached.
        return new CyverenProtocol(context, HOST + "/locations/city/" + last_id + "/" + size, getPostParam(context)
                .append("location_type", "1").append("query", name)
                .append("city_id", location_id + ""), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }
    
    
    public static Protocol bindOldAccount(Context ctx, String auid, String channel, String email,
            String password, String photo_url, String location, String gender) {

        // Sends the same fields as bindNewAccount except "nick"; photo_url goes under
        // "user_photo".
        return new CyverenProtocol(ctx, HOST + "/user/bindoldaccount", getPostParam(ctx).append("auid",auid)
                .append("email", email).append("password", password).append("location", location).append("user_photo", photo_url).append("gender", gender).append("channel", channel),
                getHeader(ctx), true, Protocol.CACHE_LEVEL_NONE);
    }
    
    public static Protocol bindNewAccount(Context ctx, String auid, String channel, String email,
            String password, String name, String photo_url, String location, String gender) {

        return new CyverenProtocol(ctx, HOST + "/user/bindnewaccount", getPostParam(ctx).append("auid",auid)
                .append("email", email).append("password", password).append("nick",name).append("location", location).append("user_photo", photo_url).append("gender", gender).append("channel", channel),
                getHeader(ctx), true, Protocol.CACHE_LEVEL_NONE);
    }
    public static Protocol checkHasBinding(Context ctx, String auid, String channel) {
    
        return new CyverenProtocol(ctx, HOST + "/user/checkauid", getPostParam(ctx).append("auid", auid).append("channel", channel),
                getHeader(ctx), true, Protocol.CACHE_LEVEL_NONE);
    }
    
    public static Protocol bindEmail(Context ctx, String email,
            String password) {

        return new CyverenProtocol(ctx, HOST + "/user/bindemail", getPostParam(ctx).append("email", email).append("password", password),
                getHeader(ctx), true, Protocol.CACHE_LEVEL_NONE);
    }
    
    public static Protocol checkEmail(Context ctx) {

        return new CyverenProtocol(ctx, HOST + "/user/checkemail", getPostParam(ctx),
                getHeader(ctx), true, Protocol.CACHE_LEVEL_NONE);
    }
    
    public static Protocol getWaitState(Context context, double latitude, double longitude) {
        // Each double is sent as its Java string form, so 39.9 becomes "39.9". The reply may be
        // cached on disk.
        return new CyverenProtocol(context, HOST + "/user/lookingaround", getPostParam(context)
                .append("latitude", latitude + "").append("longitude", longitude + ""), getHeader(context),
                true, Protocol.CACHE_LEVEL_DISK);
    }
    /**
     * SosialauID is sent as "auid" and SocialChannel as "channel". getUnbindSocial sends the same
     * pair without "nick".
     */
    public static Protocol getBindSocial(Context context, String SosialauID,String SocialChannel,String attentionNick) {
    	return new CyverenProtocol(context, HOST + "/user/bindsocial",
    			getPostParam(context).append("auid",SosialauID).append("channel", SocialChannel).append("nick", attentionNick),
    			getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }
    public static Protocol getUnbindSocial(Context context, String SosialauID,String SocialChannel) {
    	return new CyverenProtocol(context, HOST + "/user/unbindsocial",
    			getPostParam(context).append("auid",SosialauID).append("channel", SocialChannel),
    			getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }

    public static Protocol getVerifiedUser(Context context){
    	return new CyverenProtocol(context,HOST + "/user/verified",
    			getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
    }

    public static Protocol getEditAccount(Context ctx, String email,
            String password) {
        // Uses disk caching, unlike bindEmail and the other account-binding calls above, which use
        // none.
        return new CyverenProtocol(ctx, HOST + "/user/editaccount", getPostParam(ctx).append("email", email)
                .append("password", password + ""), getHeader(ctx), true, Protocol.CACHE_LEVEL_DISK);
    }
    
    public static Protocol submitShareWeiboUser(Context ctx, String user_id, String user_nick, String weibo_nick,
            String diary_id) {

        // The channel is read from the app's manifest meta-data. If the package lookup fails or
        // metaData is null, the exception is swallowed and the initial value is sent unchanged.
        String cychannelId = "";
        try {
                ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                cychannelId = info.metaData.getString("UMENG_CHANNEL");
                Logger.e("channel : " + cychannelId);
       } catch (PackageManager.NameNotFoundException e) {
       } catch (NullPointerException e) {
       }

       return new CyverenProtocol(ctx, HOST + "/user/shareweibo", getPostParam(ctx).append("user_id", user_id)
               .append("user_nick", user_nick).append("weibo_nick", weibo_nick).append("diary_id", diary_id).append("channel", cychannelId),
                      getHeader(ctx), true, Protocol.CACHE_LEVEL_DISK);
   }
    public static Protocol editUserCover(Context context, String picPath) {
        Logger.e("bitmapPath : " + picPath);
        List<FormFile> formFiles = new ArrayList<FormFile>();
        // A null or empty path skips the image step, so the upload is built with an empty file
        // list.
        if (picPath != null && picPath.length() > 0) {
            try {
                // The picture is read through Common.extractThumbNail with 640 and 640 as size
                // arguments. It is then re-encoded as JPEG at quality 80 and added under the part
                // name "user_cover".
                Bitmap bm = Common.extractThumbNail(picPath, 640, 640, false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] mImage = baos.toByteArray();
                ImageItem image = new ImageItem(picPath, mImage, "user_cover");
                formFiles.add(image);
            } catch (Exception e) {
                Logger.w(e);
            } catch (Error e) {
                Logger.w(e);
            }
        }
        // The upload protocol takes the file list alongside the usual post params and headers.
        return new CyverenUploadProtocol(context, HOST + "/user/uploadusercover", getPostParam(context),
                getHeader(context), formFiles, true, Protocol.CACHE_LEVEL_NONE);
    }
    
    public static Protocol getPushMessage(Context context) {
        return new CyverenProtocol(context, HOST + "/app/push", getPostParam(context),
                getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }
    
    public static Protocol getAnalytics(Context context,String analytics) {
        return new CyverenProtocol(context, HOST + "/app/statistics/", getPostParam(context).append("log", analytics),
                getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }

    public static Protocol getAppBasic(Context context,String uid,String sign_code) {
        // uid is sent as "user_id" and sign_code as given.
        return new CyverenProtocol(context, HOST + "/app/basic", getPostParam(context).append("user_id", uid).append("sign_code", sign_code),
                getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    }

    public static Protocol getEMagazineDetail(Context context,String emagazineDetailURL) {
       // Builds a base Protocol for the caller's full URL, so HOST, post params and headers are
       // not applied. Refresh is false, with disk caching.
       return new Protocol(context, emagazineDetailURL, null,null, false,
                       Protocol.CACHE_LEVEL_DISK);
    }
    public static Protocol getBindApps(Context context){
    	return  new CyverenProtocol(context, HOST + "/app/bindapps", getPostParam(context),
                getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
    
    }
}
