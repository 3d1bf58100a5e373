/*
 * Performs an HTTP PUT of the endpoint's body, serialized with Gson, when RoboSpice calls
 * loadDataFromNetwork, and returns the response body as a String. The headers start with a JSON
 * content type and then take the endpoint's own headers. The template gets a fixed converter list
 * and the shared timeout from RobospiceSpringRequest. The URL and body are logged before the
 * exchange.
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

public class RobospicePutRequest extends SpringAndroidSpiceRequest<String>
{
    private Endpoint endpoint;
    private Gson gson;

    public RobospicePutRequest(Gson gson)
    {
        super(String.class);
        this.gson = gson;

        // The shared retry value is read here, at construction, so a later change affects only
        // request objects built after it.
        setRetryPolicy(new HttpRetryPolicy(RobospiceSpringRequest.RETRY_POLICY));
    }

    /**
     * Must be called before execution, because loadDataFromNetwork dereferences endpoint on its
     * first step.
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

        // A null header map is skipped. add appends, so an endpoint Content-Type header adds a
        // value instead of replacing the JSON one.
        if (endpoint.getHeader() != null) {
            for (Map.Entry<String, String> entry : endpoint.getHeader().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                requestHttpHeaders.add(key, value);
            }
        }

        HttpEntity<String> requestHttpEntity = new HttpEntity<String>(gson.toJson(endpoint.getBody()).replace("\u00A0", ""), requestHttpHeaders);
        // Replaces the template's converters. The String body and response use the
        // StringHttpMessageConverter with UTF-8.
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new FormHttpMessageConverter());
        messageConverters.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        messageConverters.add(new MappingJacksonHttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);
        // The timeout is set only on the two factory types checked here, and other factories keep
        // their defaults. TIMEOUT is in milliseconds, so 40000 is 40 seconds.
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

        // Logged before the exchange, so these lines appear even if it fails. The body is
        // serialized a second time without the U+00A0 removal, so the log can differ from what is
        // sent.
        Log.d("urlPut", endpoint.getFullUrl());
        Log.d("bodyPut",gson.toJson(endpoint.getBody()));
        // exchange with PUT returns a ResponseEntity, and only its body is passed back to
        // RoboSpice.
        ResponseEntity<String> responseEntity = restTemplate.exchange(endpoint.getFullUrl(), HttpMethod.PUT, requestHttpEntity, String.class);
        return responseEntity.getBody();
    }
}
