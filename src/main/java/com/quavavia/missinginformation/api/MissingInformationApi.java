package com.quavavia.missinginformation.api;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Retrofit interface. Each path starts with '/', so Retrofit resolves it against the host root and
 * drops any path segment in the base URL.
 */
public interface MissingInformationApi {

    /**
     * @return  ConfigurationResponseS3Url
     */
    @GET("/presubmission")
    io.reactivex.Observable<ConfigurationResponseS3Url> presubmit();


    /**
     * @return ConfigurationResponse
     */
    @GET("/configuration")
    io.reactivex.Observable<ConfigurationResponse> configuration();

    /**
     * This call returns the document types, FAQs and strings
     *  for the provided language.
     * @param language The language code
     * @return ReferenceValuesResponse
     */
    @GET("/reference/{language}")
    io.reactivex.Observable<ReferenceValuesResponse> reference(
        @Path("language") String language
    );

    /**
     * Sends the consumer data.
     * @param person consumer data
     * @return DefaultResponse
     */
    @POST("/consumer")
    io.reactivex.Observable<DefaultResponse> consumer(@Body com.quavavia.missinginformation.model.UserProfile2 person);


    /**
     * The payload goes out as the part named submissionData, converted by the registered
     * converter. The file parts have no name here, so each MultipartBody.Part must carry its own.
     */
    @Multipart
    @POST("/submission")
    io.reactivex.Observable<DefaultResponse> submit(
        @Part("submissionData") SubmitDocumentRequest payload,
        @Part List<MultipartBody.Part> files
    );

    /**
     * Sends the assistor submission data.
     * @param data assistorSubmissionData
     * @return SubmissionResponse
     */
    @Multipart
    @POST("/postsubmission")
    io.reactivex.Observable<SubmissionResponse> postSubmission(@Part("assistorSubmissionData") SubmissionRequest data);

}
