/*
 * Retrofit service in which each call takes its URL per call through @Url and an optional
 * Authorization header. Each returns the raw Response, so callers check the status code and read
 * the body themselves. A null auth leaves the header out.
 */
package com.dorvevex.app

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

interface HttpApi {
    @GET suspend fun get(@Url path: String, @Header("Authorization") auth: String?): Response<ResponseBody>
    @POST suspend fun post(@Url path: String, @Header("Authorization") auth: String?, @Body body: RequestBody): Response<ResponseBody>
    @PUT suspend fun put(@Url path: String, @Header("Authorization") auth: String?, @Body body: RequestBody): Response<ResponseBody>
    @DELETE suspend fun delete(@Url path: String, @Header("Authorization") auth: String?): Response<ResponseBody>
    @HTTP(method = "DELETE", hasBody = true)
    suspend fun deleteWithBody(@Url path: String, @Header("Authorization") auth: String?, @Body body: RequestBody): Response<ResponseBody>
}
