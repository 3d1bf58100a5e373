/*
 * Performs an HTTP POST of the endpoint's body, serialized with Gson, when RoboSpice calls
 * loadDataFromNetwork, and returns the response body as a String. The headers start with a JSON
 * content type and then take the endpoint's own headers. The template gets a fixed converter list
 * and the shared timeout from RobospiceSpringRequest, and the URL and body are logged before
 * posting.
 */
package com.bellavex.android.networking.request.adapter.robospice;

import android.util.Log;

import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.HttpRetryPolicy;
import com.google.gson.Gson;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RobospicePostRequest extends SpringAndroidSpiceRequest<String>
{
    private Endpoint endpoint;
    private Gson gson;

    public RobospicePostRequest(Gson gson)
    {
        super(String.class);
        this.gson = gson;

        // The shared retry value is read once, here, so changes to it reach only request objects
        // built later.
        setRetryPolicy(new HttpRetryPolicy(RobospiceSpringRequest.RETRY_POLICY));
    }

    /**
     * Must be called before execution, because loadDataFromNetwork dereferences endpoint first.
     */
    public void setRequestBody(Endpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    @Override
    public String loadDataFromNetwork() throws Exception
    {
        RestTemplate restTemplate = getRestTemplate();
        HttpHeaders requestHttpHeaders = new HttpHeaders();
        requestHttpHeaders.setContentType(MediaType.APPLICATION_JSON);

        // A null header map is skipped. add appends, so an endpoint Content-Type header becomes an
        // extra value beside the JSON one.
        if (endpoint.getHeader() != null) {
            for (Map.Entry<String, String> entry : endpoint.getHeader().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                requestHttpHeaders.add(key, value);
            }
        }


        // Unlike DELETE there is no null check: Gson turns a null body into the text "null", which
        // is then posted. Every U+00A0 non-breaking space is removed from the JSON, including
        // inside string values.
        HttpEntity<String> requestHttpEntity = new HttpEntity<String>(gson.toJson(endpoint.getBody()).replace("\u00A0", ""), requestHttpHeaders);
        // Replaces the template's converters. The String body and response go through the UTF-8
        // StringHttpMessageConverter.
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new FormHttpMessageConverter());
        messageConverters.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        messageConverters.add(new MappingJacksonHttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);

        // The timeout is set only on the two factory types checked here. 40000 milliseconds means
        // 40 seconds each for connecting and reading.
        ClientHttpRequestFactory factory = restTemplate.getRequestFactory();
        if (factory instanceof HttpComponentsClientHttpRequestFactory) {
            HttpComponentsClientHttpRequestFactory advReqFactory = (HttpComponentsClientHttpRequestFactory) factory;
            advReqFactory.setConnectTimeout(RobospiceSpringRequest.TIMEOUT);
            advReqFactory.setReadTimeout(RobospiceSpringRequest.TIMEOUT);
        } else if (factory instanceof SimpleClientHttpRequestFactory) {
            SimpleClientHttpRequestFactory advReqFactory = (SimpleClientHttpRequestFactory) factory;
            advReqFactory.setConnectTimeout(RobospiceSpringRequest.TIMEOUT);
            advReqFactory.setReadTimeout(RobospiceSpringRequest.TIMEOUT);
        }

        // Both lines are logged before posting, so they appear even when the call fails. The
        // logged body is serialized again without the U+00A0 removal, so it can differ from the
        // text that is sent.
        Log.d("urlPost", endpoint.getFullUrl());
        Log.d("bodyPost", gson.toJson(endpoint.getBody()));
        // postForObject returns the response body directly, without the ResponseEntity used by the
        // other methods.
        return restTemplate.postForObject(endpoint.getFullUrl(), requestHttpEntity, String.class);
    }
}
