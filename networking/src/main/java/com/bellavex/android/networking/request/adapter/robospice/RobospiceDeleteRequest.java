/*
 * Performs an HTTP DELETE for the Endpoint given through setRequestBody when RoboSpice calls
 * loadDataFromNetwork, and returns the response body as a String. The headers start with a JSON
 * content type and then take the endpoint's own headers. A Gson-serialized body is attached only
 * if the endpoint has one. The RestTemplate then gets a fixed converter list and the shared
 * timeout from RobospiceSpringRequest before the exchange runs.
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
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RobospiceDeleteRequest extends SpringAndroidSpiceRequest<String>
{
    private Endpoint endpoint;
    private Gson gson;

    public RobospiceDeleteRequest(Gson gson)
    {
        // Declares String as the result type, matching what loadDataFromNetwork returns.
        super(String.class);
        this.gson = gson;

        // The retry setting is read from the shared static here, at construction, so a request
        // built earlier keeps the value it saw then.
        setRetryPolicy(new HttpRetryPolicy(RobospiceSpringRequest.RETRY_POLICY));
    }

    /**
     * Must be called before the request executes, because loadDataFromNetwork dereferences
     * endpoint on its first step.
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

        // A null header map is skipped. Because add appends, an endpoint header named Content-Type
        // adds a second value next to the JSON one instead of replacing it.
        if (endpoint.getHeader() != null) {
            for (Map.Entry<String, String> entry : endpoint.getHeader().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                requestHttpHeaders.add(key, value);
            }
        }


        HttpEntity<String> requestHttpEntity;
        if(endpoint.getBody() == null){
            requestHttpEntity = new HttpEntity<String>(requestHttpHeaders);
        } else {
            requestHttpEntity = new HttpEntity<String>(gson.toJson(endpoint.getBody()).replace("\u00A0", ""), requestHttpHeaders);
        }

        // Replaces the template's converters. The String body and the String response are handled
        // by the StringHttpMessageConverter, which uses UTF-8.
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new FormHttpMessageConverter());
        messageConverters.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        messageConverters.add(new MappingJacksonHttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);
        // Timeouts are set only on the two factory types checked here, and any other factory keeps
        // its own settings. TIMEOUT is in milliseconds, so 40000 means 40 seconds each for
        // connecting and reading.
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

        // With RestTemplate's default error handler an error status throws out of this method, so
        // the URL below is logged only after a successful exchange.
        ResponseEntity<String> responseEntity = restTemplate.exchange(endpoint.getFullUrl(), HttpMethod.DELETE, requestHttpEntity, String.class);
        Log.d("urlDelete", endpoint.getFullUrl());
        return responseEntity.getBody();
    }
}
