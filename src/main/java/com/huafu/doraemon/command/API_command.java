/*
 * Declares the Retrofit endpoints of the booking service, and each method only builds a Call that
 * the caller then runs with execute or enqueue. The brandId argument fills the {brandId} segment
 * of the path. A @Header argument adds that header to the one request, and a @Query argument
 * becomes a URL parameter. Retrofit leaves out a header or query whose value is null, so optional
 * filters can be passed as null. Response bodies are converted into the declared types, such as
 * lists of groups or single beans, by the converter the client is built with.
 */
package com.huafu.doraemon.command;

import com.huafu.doraemon.data.response.about.InfoTeacherResponse;
import com.huafu.doraemon.data.response.my.BookingOrderListResponse;
import com.huafu.doraemon.data.response.my.MyWalletInvalidResponse;

import java.util.ArrayList;

import app.timecard.TimeCardConfig;
import bean.SearchResponse;
import card.CourseItem;
import card.PassCardResponse;
import entity.SearchFilterResponse;
import model.CourseSchedule;
import model.MemberInfo;
import model.ShareMask;
import model.SuspendRule;
import model.UserScheduleInfo;
import model.WalletInfo;
import request.EmailVerifyRequest;
import request.ShareMaskRequest;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import storeinfo.StoreInfo;

/**
 * The booking service. Calls without a session argument still carry the signed-in session:
 * ApiClient adds the "sessionId" header when AppConfig.sessionId is set.
 */
public interface API_command {

    /**
     * Brand-wide filter options, keyed only by brand, with no member or session argument.
     */
    @GET("brands/{brandId}/search-filter")
    Call<SearchFilterResponse> getSearchFilter(@Path("brandId") String brandId);

    /**
     * Voided tickets of one member, returned as a list of groups. The session travels as an
     * explicit header here and the member is chosen by query.
     */
    @GET("wallet/invalid-tickets")
    Call<ArrayList<MyWalletInvalidResponse>> MyWalletInvalid(@Header("sessionId") String sessionId,
                                                             @Query("memberId") String memberId);

    /**
     * The wallet summary for a brand, with the session passed explicitly as a header.
     */
    @GET("brands/{brandId}/wallet")
    Call<WalletInfo> MyAccountInfo(@Path("brandId") String brandId, @Header("sessionId") String sessionId);

    /**
     * The courses the session's member may access in this brand, as a plain list.
     */
    @GET("brands/{brandId}/course-access")
    Call<ArrayList<CourseItem>> getCourseAccessList(@Path("brandId") String brandId,
                                                    @Header("sessionId") String sessionId);

    /**
     * The brand's suspend rule, fetched by brand alone.
     */
    @GET("brands/{brandId}/suspend-rule")
    Call<SuspendRule> getBrandSuspendRule(@Path("brandId") String brandId);

    /**
     * The pass cards of the session's member in this brand.
     */
    @GET("brands/{brandId}/passcards")
    Call<PassCardResponse> PassCardInfo_v3(@Path("brandId") String brandId, @Header("sessionId") String sessionId);

    /**
     * Call<Void> means no body is read back, so the caller can judge success only from the HTTP
     * status.
     */
    @POST("brands/{brandId}/email-verify")
    Call<Void> sendEmailToVerify(@Path("brandId") String brandId, @Body EmailVerifyRequest body);

    /**
     * A POST that returns data: the request body carries the query and the reply is a list of
     * share masks.
     */
    @POST("brands/{brandId}/share-masks")
    Call<ArrayList<ShareMask>> getShareMaskInfo(@Path("brandId") String brandId, @Body ShareMaskRequest body);

    /**
     * The member record that belongs to the session in this brand.
     */
    @GET("brands/{brandId}/member")
    Call<MemberInfo> getMemberInfo(@Path("brandId") String brandId, @Header("sessionId") String sessionId);

    /** origin is the base URL the app talks to; the month is "yyyy-MM". */
    @GET("bookings")
    Call<BookingOrderListResponse> BookingOrderListWithoutDateMap(@Header("Origin") String origin,
                                                                  @Query("yearMonth") String yearMonth);

    /** type: 0 group, 1 private, 2 all. */
    @GET("brands/{brandId}/teachers")
    Call<InfoTeacherResponse> TeacherInformations(@Path("brandId") String brandId, @Query("type") Integer type);

    /** The page of teachers that follows afterTeacherId. */
    @GET("brands/{brandId}/teachers")
    Call<InfoTeacherResponse> TeacherInformations(@Path("brandId") String brandId,
                                                  @Query("after") String afterTeacherId,
                                                  @Query("type") Integer type);

    /** An empty storeId lists every store. */
    @GET("brands/{brandId}/stores")
    Call<ArrayList<StoreInfo>> getStoreInfo(@Path("brandId") String brandId, @Query("storeId") String storeId);

    /** Dates "yyyy-MM-dd", times "HH:mm"; a null filter is left out. */
    @GET("brands/{brandId}/schedules")
    Call<ArrayList<CourseSchedule>> getCourseScheduleByDate(@Path("brandId") String brandId,
                                                            @Query("startDate") String startDate,
                                                            @Query("endDate") String endDate,
                                                            @Query("storeId") String storeId,
                                                            @Query("courseId") String courseId,
                                                            @Query("teacherId") String teacherId,
                                                            @Query("timeStart") String timeStart,
                                                            @Query("timeEnd") String timeEnd);

    /**
     * The reservations of one member between two dates, chosen by the memberId query rather than
     * by the session.
     */
    @GET("brands/{brandId}/reservations")
    Call<UserScheduleInfo> getCourseScheduleByDate_userInfo(@Path("brandId") String brandId,
                                                            @Query("memberId") String memberId,
                                                            @Query("startDate") String startDate,
                                                            @Query("endDate") String endDate);

    /** type is a SearchCriteria.Type name: COURSE and TEACHER need itemId, TIME needs the times. */
    @GET("brands/{brandId}/search")
    Call<SearchResponse.Result> searchCourse(@Path("brandId") String brandId,
                                             @Query("type") String type,
                                             @Query("itemId") String itemId,
                                             @Query("storeId") String storeId,
                                             @Query("timeStart") String timeStart,
                                             @Query("timeEnd") String timeEnd);

    /**
     * The brand's time card configuration, fetched by brand alone.
     */
    @GET("brands/{brandId}/timecard-config")
    Call<TimeCardConfig> getTimeCardConfig(@Path("brandId") String brandId);
}
