/*
 * Turns a server Newsfeed entity into a NewsfeedArticle ready for display. It first copies the
 * common fields: publish time, owner, six data strings, localized title and HTML, image URL,
 * targeted user and an optional localized link. It then branches on the action type string to
 * attach related objects, set the content URI and add NewsfeedAction buttons built with
 * AppUriBuilder; a null type becomes "GENERAL_NEWS". Last, it fills the HTML placeholders with
 * HTML-encoded values. That step must run after the branching, because the trail, place and user
 * names come from the objects the branches attach.
 */
package com.belveria.data.converters;

import android.net.Uri;
import android.text.TextUtils;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Newsfeed;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Reviews;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.NewsfeedAction;
import com.belveria.data.NewsfeedArticle;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.utils.AppUriBuilder;

import java.util.ArrayList;

public class NewsfeedArticleConverter extends BasicEntityConverter<Newsfeed, NewsfeedArticle> {
    @Override
    public NewsfeedArticle convert(Newsfeed entity) throws EntityConverterException {
        NewsfeedArticle article = new NewsfeedArticle();
        // Stores the publish time as milliseconds since the epoch through Date.getTime, so the
        // entity is expected to carry a publish date.
        article.setTime(entity.getPublishDate().getTime());
        STUsers user = entity.getIdUserPublisher();
        Communities community = entity.getIdCommunity();
        // A publisher user takes priority over a community when both are set. When neither is set
        // the owner stays unset, and later the {{publish_name}} replacement is skipped.
        if(user!=null) {
            article.setOwner(new UserConverter().convert(user));
        } else if(community!=null) {
            article.setOwner(new CommunityConverter().convert(community));
        }

        article.setType(entity.getTypeAction());

        // The list always holds six entries in the order data1..data6, with null turned into "".
        // Index 1 (data2) is what the list branches below parse as a board ID.
        ArrayList<String> data = new ArrayList<String>();
        data.add(entity.getData1()==null ? "" : entity.getData1());
        data.add(entity.getData2()==null ? "" : entity.getData2());
        data.add(entity.getData3()==null ? "" : entity.getData3());
        data.add(entity.getData4()==null ? "" : entity.getData4());
        data.add(entity.getData5()==null ? "" : entity.getData5());
        data.add(entity.getData6()==null ? "" : entity.getData6());
        article.setData(data);


        // The six language variants are always passed in the fixed order fr, en, nl, de, es, it.
        // The placeholder step at the end calls replace on this HTML, so it relies on a non-null
        // result.
        article.setHTMLContent(GLSTLocaleHelper.translate(entity.getDescHtmlFr(), entity.getDescHtmlEn(), entity.getDescHtmlNl(), entity.getDescHtmlDe(), entity.getDescHtmlEs(), entity.getDescHtmlIt()));
        article.setTitle((GLSTLocaleHelper.translate(entity.getTitleFr(), entity.getTitleEn(), entity.getTitleNl(), entity.getTitleDe(), entity.getTitleEs(), entity.getTitleIt())));

        // A null image URL becomes "", so readers of the article always get a string.
        if(entity.getImageUrl()!=null) {
            article.setImageUrl(entity.getImageUrl());
        } else {
            article.setImageUrl("");
        }

        //Create targeted user
        if(entity.getIdUser()!=null) {
            // The targeted user must be converted here, before the type branches, because
            // COMMUNITY_NEW_MEMBER reads it back through getTargetedUser().
            STUsers targetedUser = entity.getIdUser();
            article.setTargetedUser(new UserConverter().convert(targetedUser));
        }

        //Now convert link if present:
        String linkStr = GLSTLocaleHelper.translate(entity.getLinkFr(), entity.getLinkEn(), entity.getLinkNl(), entity.getLinkDe(), entity.getLinkEs(), entity.getLinkIt());
        // The localized link is only a default: the trail, place, review, user and message
        // branches below overwrite contentUri with their own target.
        if(linkStr!=null && !linkStr.equals("")) {
            Uri contentLink = Uri.parse(linkStr);
            article.setContentUri(contentLink);
        }



        // A null type skips all branches, so the article gets no actions and its type is forced to
        // "GENERAL_NEWS".
        if(entity.getTypeAction()!=null) {
            if(entity.getTypeAction().equals("WELCOME")) {
                //Add tutorial button
                ArrayList<NewsfeedAction> actions = new ArrayList<NewsfeedAction>();
                actions.add(new NewsfeedAction(App.getGlobalResources().getString(R.string.tutorial_videos), new AppUriBuilder().screen("firstlaunch").build()));
                article.setActions(actions);
            } else if(entity.getTypeAction().equals("TRAIL_TO_DISCOVER") || entity.getTypeAction().equals("TRAIL_ADDED") || entity.getTypeAction().equals("LIST_TRAIL_ADDED_TO_FAVS") || entity.getTypeAction().equals("LIST_TRAIL_ADDED")) {
                // The loosely typed data object is mapped to Trails with the object mapper's
                // convertValue. If it is null, the article gets no object and no actions, and it
                // keeps the localized link.
                if(entity.getDataObject()!=null) {
                    Trails ST_trail = JsonUtils.getObjectMapper().convertValue(entity.getDataObject(), Trails.class);
                    Trail trail = new TrailConverter().convert(ST_trail);
                    article.setObject(trail);
                    if(entity.getTypeAction().equals("LIST_TRAIL_ADDED_TO_FAVS") || entity.getTypeAction().equals("LIST_TRAIL_ADDED")) {
                        ArrayList<NewsfeedAction> actions = new ArrayList<NewsfeedAction>();
                        // The board ID comes from data2, for example data2 "42" gives the folders
                        // screen, object 42, tab 0 (trails use tab 0, places tab 1). If data2 was
                        // null it is "" here, and parseInt throws NumberFormatException out of
                        // convert.
                        actions.add(new NewsfeedAction(App.getGlobalResources().getString(R.string.word_see_board), new AppUriBuilder().screen("folders").object(Integer.parseInt(article.getData().get(1))).tab(0).build()));
                        actions.add(new NewsfeedAction(App.getGlobalResources().getString(R.string.word_see_trail), new AppUriBuilder().screen("trails").object(trail.getID()).build()));
                        article.setActions(actions);
                    }

                    //Create content url
                    article.setContentUri(new AppUriBuilder().screen("trails").object(trail.getID()).build());
                }

            } else if(entity.getTypeAction().equals("POI_TO_DISCOVER") || entity.getTypeAction().equals("POI_ADDED") || entity.getTypeAction().equals("LIST_POI_ADDED_TO_FAVS") || entity.getTypeAction().equals("LIST_POI_ADDED")) {
                // Same flow as the trail branch but for places: PlaceConverter, the pois screen,
                // and tab 1 on the board action.
                if(entity.getDataObject()!=null) {
                    Pois ST_poi = JsonUtils.getObjectMapper().convertValue(entity.getDataObject(), Pois.class);
                    Place poi = new PlaceConverter().convert(ST_poi);
                    article.setObject(poi);
                    if(entity.getTypeAction().equals("LIST_POI_ADDED_TO_FAVS") || entity.getTypeAction().equals("LIST_POI_ADDED")) {
                        ArrayList<NewsfeedAction> actions = new ArrayList<NewsfeedAction>();
                        actions.add(new NewsfeedAction(App.getGlobalResources().getString(R.string.word_see_board), new AppUriBuilder().screen("folders").object(Integer.parseInt(article.getData().get(1))).tab(1).build()));
                        actions.add(new NewsfeedAction(App.getGlobalResources().getString(R.string.word_see_place), new AppUriBuilder().screen("pois").object(poi.getID()).build()));
                        article.setActions(actions);
                    }
                    //Create content url
                    article.setContentUri(new AppUriBuilder().screen("pois").object(poi.getID()).build());
                }

            } else if(entity.getTypeAction().equals("COMMUNITY_NEW_MEMBER")) {
                // Relies on the entity having a targeted user (idUser). Otherwise
                // getTargetedUser() is null and getID() throws.
                article.setObject(article.getTargetedUser());
                //Create content url
                article.setContentUri(new AppUriBuilder().screen("users").object(article.getTargetedUser().getID()).build());
            } else if(entity.getTypeAction().equals("FRIENDS_NEW")) {
                // The owner becomes the object, so {{user_publishname}} is filled only when the
                // owner is a User. getID() needs a non-null owner.
                article.setObject(article.getOwner());
                //Create content url
                article.setContentUri(new AppUriBuilder().screen("users").object(article.getOwner().getID()).build());

                // The token comes from a synchronous call and is appended to a web URL built with
                // the current language code. This action opens a web page instead of an app
                // screen.
                String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous(false, true);
                String urlAction = "https://hikeapp.example/"+ App.getGlobalResources().getString(R.string.current_language_code)+"/users/me/social/invitations/?ssotoken="+token;
                ArrayList<NewsfeedAction> actions = new ArrayList<NewsfeedAction>();
                actions.add(new NewsfeedAction(App.getGlobalResources().getString(R.string.word_answer_to_demand), Uri.parse(urlAction)));
                article.setActions(actions);
            } else if(entity.getTypeAction().equals("TRAIL_REVIEW_RECEIVED") || entity.getTypeAction().equals("POI_REVIEW_RECEIVED")) {
                // For reviews the review (dataObject2) becomes the object and the reviewed trail
                // or place (dataObject) becomes object2. Because of this, {{trail_name}} and
                // {{poi_name}} are filled from object2 here.
                if (entity.getDataObject2() != null) {
                    Reviews ST_review = JsonUtils.getObjectMapper().convertValue(entity.getDataObject2(), Reviews.class);
                    article.setObject(new ReviewConverter().convert(ST_review));
                }
                if (entity.getDataObject() != null) {
                    if(entity.getTypeAction().equals("TRAIL_REVIEW_RECEIVED")) {
                        Trails ST_trail = JsonUtils.getObjectMapper().convertValue(entity.getDataObject(), Trails.class);
                        Trail trail = new TrailConverter().convert(ST_trail);
                        article.setObject2(trail);
                        //Create content url
                        article.setContentUri(new AppUriBuilder().screen("trails").object(trail.getID()).build());
                    }
                    if(entity.getTypeAction().equals("POI_REVIEW_RECEIVED")) {
                        Pois ST_poi = JsonUtils.getObjectMapper().convertValue(entity.getDataObject(), Pois.class);
                        Place poi = new PlaceConverter().convert(ST_poi);
                        article.setObject2(poi);
                        //Create content url
                        article.setContentUri(new AppUriBuilder().screen("pois").object(poi.getID()).build());
                    }

                }
            } else if(entity.getTypeAction().equals("NEW_MESSAGE")) {
                // Converts the publisher again only to get its ID for the URL, so idUserPublisher
                // must be non-null. The content URI and the single action both point to the same
                // messaging URL.
                User user1 = new UserConverter().convert(entity.getIdUserPublisher());
                String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous(false, true);
                String urlAction = "https://www.hikeapp.example/"+ App.getGlobalResources().getString(R.string.current_language_code)+"/users/me/social/messaging/"+user1.getID()+"/?ssotoken="+token;
                ArrayList<NewsfeedAction> actions = new ArrayList<NewsfeedAction>();
                article.setContentUri(Uri.parse(urlAction));
                actions.add(new NewsfeedAction(App.getGlobalResources().getString(R.string.word_goto_conversation), Uri.parse(urlAction)));
                article.setActions(actions);
            }

        } else {
            article.setType("GENERAL_NEWS");
        }

        //Process HTML
        String html = article.getHTMLContent();
        // String.replace swaps every occurrence. Placeholders whose value is missing stay in the
        // HTML as literal text.
        if(article.getOwner()!=null) html = html.replace("{{publish_name}}", TextUtils.htmlEncode(article.getOwner().getName()));
        // Reads the raw entity fields, not the ""-filled list. A null dataN therefore leaves
        // "{{dataN}}" untouched.
        if(entity.getData1()!=null) html = html.replace("{{data1}}", TextUtils.htmlEncode(entity.getData1()));
        if(entity.getData2()!=null) html = html.replace("{{data2}}", TextUtils.htmlEncode(entity.getData2()));
        if(entity.getData3()!=null) html = html.replace("{{data3}}", TextUtils.htmlEncode(entity.getData3()));
        if(entity.getData4()!=null) html = html.replace("{{data4}}", TextUtils.htmlEncode(entity.getData4()));
        if(entity.getData5()!=null) html = html.replace("{{data5}}", TextUtils.htmlEncode(entity.getData5()));
        if(entity.getData6()!=null) html = html.replace("{{data6}}", TextUtils.htmlEncode(entity.getData6()));
        // object is checked before object2. Since replace consumes every {{trail_name}}, whichever
        // of the two is a Trail first fills it and the later check finds nothing left; the same
        // holds for {{poi_name}}.
        if(article.getObject()!=null && (article.getObject() instanceof Trail)) {
            Trail trail = (Trail) article.getObject();
            html = html.replace("{{trail_name}}", TextUtils.htmlEncode(trail.getName()));
        }
        if(article.getObject2()!=null && (article.getObject2() instanceof Trail)) {
            Trail trail = (Trail) article.getObject2();
            html = html.replace("{{trail_name}}", TextUtils.htmlEncode(trail.getName()));
        }
        if(article.getObject()!=null && (article.getObject() instanceof Place)) {
            Place poi = (Place) article.getObject();
            html = html.replace("{{poi_name}}", TextUtils.htmlEncode(poi.getName()));
        }
        if(article.getObject2()!=null && (article.getObject2() instanceof Place)) {
            Place poi = (Place) article.getObject2();
            html = html.replace("{{poi_name}}", TextUtils.htmlEncode(poi.getName()));
        }
        // Only object is checked for a User; object2 is never a user in the branches above.
        if(article.getObject()!=null && (article.getObject() instanceof User)) {
            User objectUser = (User) article.getObject();
            html = html.replace("{{user_publishname}}", TextUtils.htmlEncode(objectUser.getName()));
        }
        article.setHTMLContent(html);

        return article;
    }
}
