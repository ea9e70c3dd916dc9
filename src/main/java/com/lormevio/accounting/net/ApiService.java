/*
 * Declares the app's HTTP endpoints for Retrofit, which generates the implementation from the
 * annotations. Each method's annotations set the path, and whether arguments travel as form fields
 * (@Field or @FieldMap under @FormUrlEncoded), multipart parts, or request headers. Most methods
 * return an RxJava Single, which sends its request only when subscribed. Methods returning Call
 * (getThemes, syncData, uploadSync, uploadAppLog, uploadLog) are run by the caller; SkinHelper
 * runs getThemes synchronously with execute(). Several paths are declared more than once under
 * different names, with the same fields, so a change in a server contract has to be made in each
 * declaration.
 */
package com.lormevio.accounting.net;

import io.reactivex.Single;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.AccessData;
import com.lormevio.accounting.net.data.AwardInfo;
import com.lormevio.accounting.net.data.BannersData;
import com.lormevio.accounting.net.data.BookSyncData;
import com.lormevio.accounting.net.data.Headlines;
import com.lormevio.accounting.net.data.ImageData;
import com.lormevio.accounting.net.data.KeyData;
import com.lormevio.accounting.net.data.MessageData;
import com.lormevio.accounting.net.data.OverTimeData;
import com.lormevio.accounting.net.data.PatchResult;
import com.lormevio.accounting.net.data.PayData;
import com.lormevio.accounting.net.data.ShareBookContent;
import com.lormevio.accounting.net.data.ShareBookData;
import com.lormevio.accounting.net.data.ShareBookDetail;
import com.lormevio.accounting.net.data.SkinConfigData;
import com.lormevio.accounting.net.data.StartupResponse;
import com.lormevio.accounting.net.data.StatusData;
import com.lormevio.accounting.net.data.ThemeResponse;
import com.lormevio.accounting.net.data.ThemeVersion;
import com.lormevio.accounting.net.data.UploadHeadImgResult;
import com.lormevio.accounting.net.data.UserTreeData;
import com.lormevio.accounting.net.data.WishTypeResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

import java.util.HashMap;
import java.util.Map;

public interface ApiService {

    String THEMES_PATH = "/user/themes.go";


    /**
     * 获取表头插页底部轮播图数据
     */
    @POST("/chargebook/config/get_banner.go")
    Single<ApiResponse<BannersData>> getBanner();


    /**
     * app启动数据加载
     *
     * @param startVer 启动数据版本
     */
    @POST("/chargebook/config/start_up.go")
    @FormUrlEncoded
    Single<ApiResponse<StartupResponse>> startUp(@Field("startVer") int startVer);

    /**
     * 上传用户头像Icon
     *
     * @param iconFile  用户头像大图
     * @param thumbFile 用户头像缩略图
     */
    @POST("/user/uploadIcon.go")
    @Multipart
    Single<ApiResponse<UploadHeadImgResult>> uploadUserIcon(@Part MultipartBody.Part iconFile,
                                                            @Part MultipartBody.Part thumbFile);

    /**
     * 检测新版本提醒
     */
    @POST("/admin/checkRemind.go")
    @FormUrlEncoded
    Single<ApiResponse<ThemeVersion>> checkRemind(@Field("cuserid") String userId);

    /**
     * 获取当前主题当前用户的使用数量
     *
     * @param userId  用户ID
     * @param themeId 主题Id
     */
    @POST("/user/themeCount.go")
    @FormUrlEncoded
    Single<ApiResponse> getThemeCount(@Field("cuserId") String userId,
                                      @Field("themeId") int themeId);

    /**
     * 取公告
     *
     * @param aid    公告id
     * @param pageNo 页数
     */
    @POST("/admin/announcement.go")
    @FormUrlEncoded
    Single<MessageData> getAnnouncement(@Field("aid") String aid, @Field("pn") int pageNo,
                                        @Header("Cache-Control") String cacheKey);

    /**
     * 初始化用户数据
     */
    @POST("/user/initUserData.go")
    @FormUrlEncoded
    Single<ApiResponse> initUserData(@Field("oldUserId") String oldUserId,
                                     @Field("cuserId") String newUserId);

    /**
     * 保存密钥
     *
     * @param userId  用户编号
     * @param bookId  账本id
     * @param bookKey 密钥
     */
    @POST("/chargebook/sharebook/save_secretKey.go")
    @FormUrlEncoded
    Single<ApiResponse<OverTimeData>> saveSecretKey(
            @Field("cuserId") String userId,
            @Field("cbooksId") String bookId,
            @Field("secretKey") String bookKey);


    /**
     * 发送短信
     *
     * @param cmobileNo   手机号
     * @param yzmType     验证码类型
     * @param channelType 渠道类型
     * @param timeStamp   时间戳
     * @param signMsg     签名
     * @param imgYzm      图形验证码
     */
    @POST("/chargebook/user/send_sms.go")
    @FormUrlEncoded
    Single<ApiResponse<ImageData>> sendSms(@Field("cmobileNo") String cmobileNo,
                                           @Field("yzmType") String yzmType,
                                           @Field("channelType") String channelType,
                                           @Field("timeStamp") Long timeStamp,
                                           @Field("signMsg") String signMsg,
                                           @Field("imgYzm") String imgYzm
    );

    /**
     * Sends four form fields. The Java parameter names differ from the wire names, for example
     * tinkerBaseVer goes out as "tinker_id" and currentPatchVer as "patch_id", so renaming
     * parameters is harmless but editing the field strings changes the request.
     */
    @POST("/maintenance/maintenanceByAndroid.go")
    @FormUrlEncoded
    Single<ApiResponse<PatchResult>> getMaintenance(@Field("appVersion") String appVersion,
                                                    @Field("tinker_id") String tinkerBaseVer,
                                                    @Field("patch_id") String currentPatchVer,
                                                    @Field("flavor") String flavor
    );

    /**
     * 提交建议
     * @param cuserid 用户ID
     * @param inputType  联系方式类型
     * @param ccontact 联系方式
     * @param ccontent 问题内容
     * @param isystem  系统标识
     * @param cmodel 手机型号
     * @param cversion 程序版本号
     * @param cphoneos 手机系统版本
     * @param iLabel  标签
     */
    @POST("/admin/productProposal.go")
    @FormUrlEncoded
    Single<ApiResponse> submitProposal(@Field("cuserid") String cuserid,
                                       @Field("type") String inputType,
                                       @Field("ccontact") String ccontact,
                                       @Field("ccontent") String ccontent,
                                       @Field("isystem") int isystem,
                                       @Field("cmodel") String cmodel,
                                       @Field("cversion") String cversion,
                                       @Field("cphoneos") String cphoneos,
                                       @Field("ilabel") String iLabel
    );

    /**
     * 图片同步接口
     *
     * @param imageName 完整图片名称
     * @param thumbName 缩列图名称
     * @param syncType  同步方式
     * @param sign      签名
     * @param iconFile  完整图片文件流
     * @param thumbFile 缩列图文件流
     */
    @POST("/sync/syncimg.go")
    @Multipart
    Single<ApiResponse> syncImage(@Header("imageName") String imageName,
                                  @Header("thumbName") String thumbName,
                                  @Header("syncType") String syncType,
                                  @Header("sign") String sign,
                                  @Part MultipartBody.Part iconFile,
                                  @Part MultipartBody.Part thumbFile);

    /**
     * 用户绑定手机号接口
     *
     * @param userId     用户ID
     * @param cellNumber 手机号
     * @param authCode   验证码
     * @param password   用户密码
     */
    @POST("/chargebook/user/binding_cphone.go")
    @FormUrlEncoded
    Single<ApiResponse> bindCellphone(@Field("cuserId") String userId,
                                      @Field("cmobileNo") String cellNumber,
                                      @Field("yzm") String authCode,
                                      @Field("cpwd") String password,
                                      @Field("mobileType") String mobileType
    );

    /**
     * 添加共享账本接口
     *
     * @param userId        用户ID
     * @param bookName      账本名称
     * @param cbookColor    账本颜色
     * @param iparentType   父分类配置文件编号
     * @param writeDate     创建时间
     * @param operationType 账本创建类型
     */
    @POST("/chargebook/sharebook/add_shareBook.go")
    @FormUrlEncoded
    Single<ApiResponse<ShareBookDetail>> addShareBook(@Field("cuserId") String userId,
                                                      @Field("cbookName") String bookName,
                                                      @Field("cbookColor") String cbookColor,
                                                      @Field("iparentType") String iparentType,
                                                      @Field("cwriteDate") String writeDate,
                                                      @Field("operatorType") String operationType
    );

    /**
     * 请求支付
     *
     * @param payType    支付方式
     * @param mobileType 手机类型
     * @param payMoney   支付金额
     * @param memo       备注
     * @param cIMEI      移动终端唯一标识/手机序列号
     * @param cModel     手机型号
     * @param timeStamp  当前时间戳
     */
    @POST("/chargebook/pay/reward.go")
    @FormUrlEncoded
    Single<ApiResponse<PayData>> reward(@Field("payType") String payType,
                                        @Field("mobileType") String mobileType,
                                        @Field("payMoney") String payMoney,
                                        @Field("memo") String memo,
                                        @Field("cimei") String cIMEI,
                                        @Field("cmodel") String cModel,
                                        @Field("cwriteDate") String timeStamp
    );

    /**
     * 注册
     */
    @POST("/chargebook/user/mobile_register.go")
    @FormUrlEncoded
    Single<ApiResponse<AccessData>> mobileRegister(@FieldMap HashMap<String, String> params);

    @POST("/user/login.go")
    @FormUrlEncoded
    Single<ApiResponse<BookSyncData>> login(@FieldMap Map<String, String> params);

    /**
     * 同步账本数据到服务端
     */
    @POST("/sync/syncdata.go")
    @Multipart
    Call<ResponseBody> syncData(@Header("cuserid") String userId,
                                @Header("imei") String clientHasLatestData,
                                @Header("timestamp") long timeStamp,
                                @Header("source") String syncType,
                                @Header("iversion") long checkCode,
                                @Header("md5Code") String key,
                                @Header("sign") String sign,
                                @Part MultipartBody.Part bookData);

    /**
     * 上传日志
     */
    @POST("/admin/applog.go")
    @Multipart
    Call<ApiResponse> uploadAppLog(@Header("cmodel") String model,
                                   @Header("cphoneos") String os,
                                   @Header("cdate") String date,
                                   @Header("cmemo") String mark,
                                   @Header("itype") String type,
                                   @Part MultipartBody.Part log);

    /**
     * 获取赞赏记录
     */
    @POST("/chargebook/pay/pay_record.go")
    Single<ApiResponse<AwardInfo>> getPayRecords();

    /**
     * 用户签到
     */
    @POST("/user/userSignIn.go")
    @FormUrlEncoded
    Single<ApiResponse<UserTreeData>> signIn(
            @Field("today") String date, @Field("cuserid") String userId);


    /**
     * 移除共享账本成员
     */
    @POST("/chargebook/sharebook/remove_member.go")
    @FormUrlEncoded
    Single<ApiResponse<ShareBookContent>> removeMember(@Field("cmemberId") String
                                                               memberId,
                                                       @Field("cbooksId") String
                                                               shareBookId,
                                                       @Field("istate") String type);

    /**
     * 发送记账数据邮件
     */
    @POST("/user/sendChargeEmail.go")
    @FormUrlEncoded
    Single<ApiResponse> sendChargeEmail(@Field("cuserId") String userId, @Field("beginDate")
            String startTime, @Field("endDate") String endTime, @Field("email") String
                                                email);

    /**
     * Same path, encoding and BookSyncData response as thirdLogin; both take the caller's
     * parameter map unchanged.
     */
    @POST("/oauth/oauthlogin.go")
    @FormUrlEncoded
    Single<ApiResponse<BookSyncData>> oauthLogin(@FieldMap Map<String, String> params);

    /**
     * 获取皮肤列表
     */
    @POST(THEMES_PATH)
    @FormUrlEncoded
    Call<ApiResponse<SkinConfigData>> getThemes(@Field("releaseVersion") String version);

    /**
     * Same request as checkPhone and checkPhoneNumber. The raw ApiResponse carries no typed data,
     * so callers read only the code, which the comment on checkPhone documents as 0 for not
     * registered and 1 for registered.
     */
    @POST("/chargebook/user/check_cphoneExist.go")
    @FormUrlEncoded
    Single<ApiResponse> checkCellphoneExist(@Field("cmobileNo") String cellNumber);

    /**
     * Sends the user id together with the key as "secretKey" and returns ShareBookData. Unlike
     * saveSecretKey and querySecretKey, it sends no cbooksId.
     */
    @POST("/chargebook/sharebook/join_book.go")
    @FormUrlEncoded
    Single<ApiResponse<ShareBookData>> joinBook(
            @Field("cuserId") String userId,
            @Field("secretKey") String bookKey);

    /**
     * Same path and wire fields as resetPwd. The server sees field names, not order, but callers
     * must pass arguments in this order: phone number, code, new password, code type.
     */
    @POST("/chargebook/user/forget_pwd.go")
    @FormUrlEncoded
    Single<ApiResponse> forgetPassword(@Field("cmobileNo") String cellNumber,
                                       @Field("yzm") String authCode,
                                       @Field("newPwd") String newPassword,
                                       @Field("yzmType") String authType
    );

    /**
     * Same request as getImgCode: a single phone-number form field, answered with ImageData, the
     * same type that sendSms returns.
     */
    @POST("/chargebook/user/get_imgYzm.go")
    @FormUrlEncoded
    Single<ApiResponse<ImageData>> getImageCaptcha(@Field("cmobileNo") String cellNumber);

    /**
     * Sends the same cuserId and cbooksId pair as saveSecretKey and returns KeyData.
     */
    @POST("/chargebook/sharebook/query_secretKey.go")
    @FormUrlEncoded
    Single<ApiResponse<KeyData>> querySecretKey(
            @Field("cuserId") String userId,
            @Field("cbooksId") String bookId
    );

    /**
     * 校验验证码
     *
     * @param cellNumber 手机号
     * @param authType   验证码类型
     * @param authCode   验证码
     * @param deviceId   手机类型
     */
    @POST("/chargebook/user/check_sms.go")
    @FormUrlEncoded
    Single<ApiResponse> checkSms(
            @Field("cmobileNo") String cellNumber,
            @Field("yzmType") String authType,
            @Field("yzm") String authCode,
            @Field("mobileType") String deviceId
    );

    /**
     * Takes only the user id and returns a raw ApiResponse, so any data in the reply is left
     * untyped.
     */
    @POST("/chargebook/sharebook/get_secretInputState.go")
    @FormUrlEncoded
    Single<ApiResponse> getSecretInputState(
            @Field("cuserId") String userId
    );


    /**
     * 关于我们
     */
    @POST("/chargebook/config/about_us.go")
    Single<ApiResponse<AboutUsData>> getAboutUs(@Header("appId") String appId, @Header
            ("accessToken") String accessToken);

    /**
     * Tip:使用@Url注解时，Base URL 将被忽略，所有的请求都将向@Url指定的地址发出，如果没有传入
     * 完整的URL（包含Protocol、Host),也将采用Base URL的Protocol、Host。
     *
     * @param url 文件地址
     */
    @GET
    Single<ResponseBody> downloadFile(@Url String
                                              url);

    /**
     * 查询心愿类型
     */
    @POST("/chargebook/account/query_wishType.go")
    Single<ApiResponse<WishTypeResponse>> queryWishType(@Header("appId") String appId);

    /**
     * 获取头条
     */
    @POST("/chargebook/config/get_headlines.go")
    Single<ApiResponse<Headlines>> getHeadlines(@Header("appId") String appId);

    /**
     * 支付结果查询
     *
     * @param tradeNo 交易号
     */
    @POST("/chargebook/pay/query_payResult.go")
    @FormUrlEncoded
    Single<ApiResponse<StatusData>> queryPayResult(@Field("tradeNo") String tradeNo);

    /**
     * 获取皮肤
     *
     * @param themeIds 皮肤ids
     */
    @POST("/chargebook/config/get_themes.go")
    @FormUrlEncoded
    Single<ApiResponse<ThemeResponse>> getThemesByIds(@Field("themeIds") String themeIds);

    // ---- 以下为各页面调用的接口名 ----

    /**
     * 获取首页轮播图
     */
    @POST("/chargebook/config/get_banner.go")
    Single<ApiResponse<BannersData>> getBanners();

    /**
     * app启动数据
     */
    @POST("/chargebook/config/start_up.go")
    @FormUrlEncoded
    Single<ApiResponse<StartupResponse>> getStartData(@Field("startVer") int startVer);

    /**
     * 关于我们（版本更新、客服、QQ群）
     */
    @POST("/chargebook/config/about_us.go")
    Single<ApiResponse<AboutUsData>> getAboutUsData(@Header("appId") String appId,
                                                    @Header("accessToken") String accessToken);

    @POST("/chargebook/config/about_us.go")
    Single<ApiResponse<AboutUsData>> getDataAboutUs(@Header("appId") String appId,
                                                    @Header("accessToken") String accessToken);

    /**
     * 消息公告
     */
    @POST("/admin/announcement.go")
    @FormUrlEncoded
    Single<MessageData> getMessages(@Field("aid") String aid, @Field("pn") int pageNo,
                                    @Header("Cache-Control") String cacheControl);

    /**
     * 同步账本数据（上传本地变更的压缩文件，返回服务端变更的压缩文件）
     */
    @POST("/sync/syncdata.go")
    @Multipart
    Call<ResponseBody> uploadSync(@Header("cuserid") String userId,
                                  @Header("imei") String deviceId,
                                  @Header("timestamp") long timeStamp,
                                  @Header("source") String source,
                                  @Header("iversion") long syncVersion,
                                  @Header("md5Code") String md5,
                                  @Header("sign") String sign,
                                  @Part MultipartBody.Part bookData);

    /**
     * 清空服务端的用户数据
     */
    @POST("/sync/cleardata.go")
    @FormUrlEncoded
    Single<ApiResponse> clearServerData(@Field("cuserId") String userId,
                                        @Field("requestId") String requestId);

    /**
     * 上传流水图片
     */
    @POST("/sync/syncimg.go")
    @Multipart
    Single<ApiResponse<Void>> uploadImage(@Header("imageName") String imageName,
                                          @Header("thumbName") String thumbName,
                                          @Header("syncType") String imageType,
                                          @Header("sign") String sign,
                                          @Part MultipartBody.Part imageFile,
                                          @Part MultipartBody.Part thumbFile);

    /**
     * 上传日志（数据库备份）
     */
    @POST("/admin/applog.go")
    @Multipart
    Call<ApiResponse<Object>> uploadLog(@Header("cmodel") String model,
                                        @Header("cphoneos") String os,
                                        @Header("cdate") String date,
                                        @Header("cmemo") String mark,
                                        @Header("itype") String type,
                                        @Part MultipartBody.Part log);

    /**
     * 皮肤使用统计
     */
    @POST("/user/themeCount.go")
    @FormUrlEncoded
    Single<ApiResponse> reportSkinOpen(@Field("cuserId") String userId,
                                       @Field("themeId") int themeId);

    /**
     * 发送短信验证码
     */
    @POST("/chargebook/user/send_sms.go")
    @FormUrlEncoded
    Single<ApiResponse<ImageData>> sendSmsCode(@Field("cmobileNo") String mobileNo,
                                               @Field("yzmType") String yzmType,
                                               @Field("channelType") String channelType,
                                               @Field("timeStamp") long timeStamp,
                                               @Field("signMsg") String signMsg,
                                               @Field("imgYzm") String imgYzm);

    @POST("/chargebook/user/send_sms.go")
    @FormUrlEncoded
    Single<ApiResponse<ImageData>> sendVerifyCode(@Field("cmobileNo") String mobileNo,
                                                  @Field("yzmType") String yzmType,
                                                  @Field("channelType") String channelType,
                                                  @Field("timeStamp") long timeStamp,
                                                  @Field("signMsg") String signMsg,
                                                  @Field("imgYzm") String imgYzm);

    /**
     * 图形验证码
     */
    @POST("/chargebook/user/get_imgYzm.go")
    @FormUrlEncoded
    Single<ApiResponse<ImageData>> getImgCode(@Field("cmobileNo") String mobileNo);

    /**
     * 手机号是否已注册：code 0 未注册，1 已注册
     */
    @POST("/chargebook/user/check_cphoneExist.go")
    @FormUrlEncoded
    Single<ApiResponse> checkPhone(@Field("cmobileNo") String mobileNo);

    /**
     * Same request as checkPhone and checkCellphoneExist, answered with the same raw ApiResponse.
     */
    @POST("/chargebook/user/check_cphoneExist.go")
    @FormUrlEncoded
    Single<ApiResponse> checkPhoneNumber(@Field("cmobileNo") String mobileNo);

    /**
     * 校验短信验证码
     */
    @POST("/chargebook/user/check_sms.go")
    @FormUrlEncoded
    Single<ApiResponse> checkSmsCode(@Field("cmobileNo") String mobileNo,
                                     @Field("yzmType") String yzmType,
                                     @Field("yzm") String code,
                                     @Field("mobileType") String mobileType);

    /**
     * 绑定手机号
     */
    @POST("/chargebook/user/binding_cphone.go")
    @FormUrlEncoded
    Single<ApiResponse> bindMobile(@Field("cuserId") String userId,
                                   @Field("cmobileNo") String mobileNo,
                                   @Field("yzm") String code,
                                   @Field("cpwd") String password,
                                   @Field("mobileType") String mobileType);

    /**
     * 手机号注册
     */
    @POST("/chargebook/user/mobile_register.go")
    @FormUrlEncoded
    Single<ApiResponse<AccessData>> register(@FieldMap Map<String, String> params);

    /**
     * 找回（重置）密码
     */
    @POST("/chargebook/user/forget_pwd.go")
    @FormUrlEncoded
    Single<ApiResponse> resetPwd(@Field("cmobileNo") String mobileNo,
                                 @Field("yzm") String code,
                                 @Field("newPwd") String newPassword,
                                 @Field("yzmType") String yzmType);

    /**
     * 第三方登录
     */
    @POST("/oauth/oauthlogin.go")
    @FormUrlEncoded
    Single<ApiResponse<BookSyncData>> thirdLogin(@FieldMap Map<String, String> params);

    /**
     * 导出记账数据到邮箱
     */
    @POST("/user/sendChargeEmail.go")
    @FormUrlEncoded
    Single<ApiResponse> exportData(@Field("cuserId") String userId,
                                   @Field("beginDate") String startDate,
                                   @Field("endDate") String endDate,
                                   @Field("email") String email);

    /**
     * 退出共享账本（成员自己退出）
     */
    @POST("/chargebook/sharebook/remove_member.go")
    @FormUrlEncoded
    Single<ApiResponse<ShareBookContent>> quitBooks(@Field("cmemberId") String memberId,
                                                    @Field("cbooksId") String shareBookId,
                                                    @Field("istate") String state);

    /**
     * 移除共享账本成员（管理员操作）
     */
    @POST("/chargebook/sharebook/remove_member.go")
    @FormUrlEncoded
    Single<ApiResponse<ShareBookContent>> removeShareBooksMember(@Field("cmemberId") String memberId,
                                                                 @Field("cbooksId") String shareBookId,
                                                                 @Field("istate") String state);

    /**
     * 打赏下单
     */
    @POST("/chargebook/pay/reward.go")
    @FormUrlEncoded
    Single<ApiResponse<PayData>> payReward(@Field("payType") String payType,
                                           @Field("mobileType") String mobileType,
                                           @Field("payMoney") String payMoney,
                                           @Field("memo") String memo,
                                           @Field("cimei") String imei,
                                           @Field("cmodel") String model,
                                           @Field("cwriteDate") String writeDate);

    /**
     * 打赏记录
     */
    @POST("/chargebook/pay/pay_record.go")
    Single<ApiResponse<AwardInfo>> getRewardList();

    /**
     * 打赏结果查询
     */
    @POST("/chargebook/pay/query_payResult.go")
    @FormUrlEncoded
    Single<ApiResponse<StatusData>> checkRewardState(@Field("tradeNo") String tradeNo);
}
