package com.lormevio.accounting.net;

import io.reactivex.Single;

import okhttp3.MultipartBody;

import com.lormevio.accounting.ad.nativead.NativeAdList;
import com.lormevio.accounting.data.AnalyseResult;
import com.lormevio.accounting.data.AttentionResult;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.Topic;
import com.lormevio.accounting.data.TopicDetailData;
import com.lormevio.accounting.data.TopicPost;
import com.lormevio.accounting.data.UserProfileResult;
import com.lormevio.accounting.net.data.ActivityItem;
import com.lormevio.accounting.net.data.BeanRecordPage;
import com.lormevio.accounting.net.data.BindAccountData;
import com.lormevio.accounting.net.data.ParticipateData;
import com.lormevio.accounting.net.data.PatchInfo;
import com.lormevio.accounting.net.data.TopicCounts;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import java.util.List;

/**
 * 社区话题、活动、金豆、皇冠树、卡片攻略、账单分析、账户绑定与补丁接口。
 * 与 ApiService 同一域名，公共参数（cuserId 等）由 CommonParamsInterceptor 放在请求头中。
 */
public interface JzNetApi {

    /**
     * 话题列表
     *
     * @param pageKey 分页标识（首页为空）
     * @param page    页码，从1开始
     * @param type    0 全部
     */
    @POST("/chargebook/topic/topic_list.go")
    @FormUrlEncoded
    Single<NetResponse<PageData<Topic>>> getTopicList(@Field("pageKey") String pageKey,
                                                     @Field("page") int page,
                                                     @Field("type") int type);

    /**
     * 我关注的话题
     */
    @POST("/chargebook/topic/focus_topics.go")
    @FormUrlEncoded
    Single<NetResponse<PageData<Topic>>> getFocusTopics(@Field("page") int page,
                                                       @Field("pageSize") int pageSize,
                                                       @Field("type") int type);

    /**
     * 话题详情
     */
    @POST("/chargebook/topic/topic_detail.go")
    @FormUrlEncoded
    Single<NetResponse<TopicDetailData>> getTopicDetail(@Field("topicId") String topicId);

    /**
     * 话题下的评论
     *
     * @param tabType 0 最新，1 最热，2 我的
     */
    @POST("/chargebook/topic/topic_posts.go")
    @FormUrlEncoded
    Single<NetResponse<PageData<TopicPost>>> getTopicPosts(@Field("topicId") String topicId,
                                                          @Field("pageSize") int pageSize,
                                                          @Field("page") int page,
                                                          @Field("tabType") int tabType);

    /**
     * 话题的评论、关注、点赞数
     */
    @POST("/chargebook/topic/topic_counts.go")
    @FormUrlEncoded
    Single<NetResponse<TopicCounts>> getTopicCounts(@Field("topicId") String topicId);

    /**
     * 点赞/取消点赞
     */
    @POST("/chargebook/topic/like_topic.go")
    @FormUrlEncoded
    Single<NetResponse> likeTopic(@Field("topicId") String topicId);

    /**
     * 关注/取消关注
     */
    @POST("/chargebook/topic/attention_topic.go")
    @FormUrlEncoded
    Single<NetResponse<AttentionResult>> attentionTopic(@Field("topicId") String topicId);

    /**
     * 记录一次分享
     */
    @POST("/chargebook/topic/share_topic.go")
    @FormUrlEncoded
    Single<NetResponse> shareTopic(@Field("topicId") String topicId);

    /**
     * 发表评论（文字与图片）
     */
    @POST("/chargebook/topic/publish_comment.go")
    @Multipart
    Single<NetResponse> publishComment(@Part MultipartBody.Part topicId,
                                       @Part MultipartBody.Part content,
                                       @Part List<MultipartBody.Part> imageFiles);

    /**
     * 活动列表
     *
     * @param loadType 0 全部活动，1 我参与的活动
     */
    @POST("/chargebook/activity/activity_list.go")
    @FormUrlEncoded
    Single<NetResponse<PageData<ActivityItem>>> getActivityList(@Field("pageSize") int pageSize,
                                                               @Field("page") int page,
                                                               @Field("loadType") int loadType);

    /**
     * 活动参与情况
     */
    @POST("/chargebook/activity/participate_state.go")
    @FormUrlEncoded
    Single<NetResponse<ParticipateData>> getActivityParticipateState(@Field("activityId") String activityId);

    /**
     * 金豆明细
     */
    @POST("/user/gold_records.go")
    @FormUrlEncoded
    Single<NetResponse<BeanRecordPage>> getGoldRecords(@Field("cuserId") String userId,
                                                      @Field("page") int page);

    /**
     * 皇冠树记录
     */
    @POST("/user/crown_tree.go")
    @FormUrlEncoded
    Single<NetResponse<BeanRecordPage>> queryCrownTree(@Field("cuserId") String userId,
                                                      @Field("type") int type);

    /**
     * 卡片攻略
     */
    @POST("/chargebook/card/card_strategy.go")
    @FormUrlEncoded
    Single<NetResponse<NativeAdList>> getCardStrategy(@Field("tab") int tab,
                                                     @Field("pageSize") int pageSize,
                                                     @Field("page") int page);

    /**
     * 账单分析：用户资料
     */
    @POST("/chargebook/analyse/user_info.go")
    Single<NetResponse<UserProfileResult>> getUserInfo();

    /**
     * 账单分析：上传统计数据与用户资料
     */
    @POST("/chargebook/analyse/upload_data.go")
    @FormUrlEncoded
    Single<NetResponse> uploadAnalyseData(@Field("activityId") String activityId,
                                          @Field("expenditure") double expenditure,
                                          @Field("income") double income,
                                          @Field("creditMoney") double creditMoney,
                                          @Field("investMoney") double investMoney,
                                          @Field("loanMoney") double loanMoney,
                                          @Field("sex") int sex,
                                          @Field("birthYear") int birthYear,
                                          @Field("province") String province,
                                          @Field("city") String city);

    /**
     * 账单分析结果
     */
    @POST("/chargebook/analyse/analyse_result.go")
    @FormUrlEncoded
    Single<NetResponse<AnalyseResult>> getAnalyseResult(@Field("activityId") String activityId);

    /**
     * 绑定手机号或第三方账户，step 1 不合并数据，2 合并数据之后
     */
    @POST("/user/bindMergeAccount.go")
    @FormUrlEncoded
    Single<NetResponse<BindAccountData>> bindMergeAccount(@Field("cuserId") String userId,
                                                          @Field("name") String name,
                                                          @Field("uid") String uid,
                                                          @Field("token") String token,
                                                          @Field("type") String type,
                                                          @Field("unionId") String unionId,
                                                          @Field("email") String email,
                                                          @Field("step") String step);

    /**
     * 热修复补丁查询
     */
    @POST("/maintenance/checkPatch.go")
    @FormUrlEncoded
    Single<NetResponse<PatchInfo>> checkTinkerPatch(@Field("appVersion") String appVersion,
                                                    @Field("commitHash") String commitHash,
                                                    @Field("channel") String channel,
                                                    @Field("flavor") String flavor);
}
