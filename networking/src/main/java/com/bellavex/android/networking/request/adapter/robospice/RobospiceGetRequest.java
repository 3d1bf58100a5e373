/*
 * Performs an HTTP GET for the Endpoint given through setRequestBody when RoboSpice calls
 * loadDataFromNetwork, and returns the response body as a String. The request has a JSON content
 * type plus the endpoint's headers and no body. The RestTemplate gets a fixed converter list and
 * the shared timeout from RobospiceSpringRequest before the exchange runs.
 */
package com.bellavex.android.networking.request.adapter.robospice;

import android.util.Log;

import com.bellavex.android.networking.request.Endpoint;
import com.bellavex.android.networking.request.HttpRetryPolicy;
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

public class RobospiceGetRequest extends SpringAndroidSpiceRequest<String>
{
    private Endpoint endpoint;

    public RobospiceGetRequest()
    {
        super(String.class);

        // The retry setting is read from the shared static at construction, so a later change to
        // it affects only request objects built afterwards.
        setRetryPolicy(new HttpRetryPolicy(RobospiceSpringRequest.RETRY_POLICY));
    }

    /**
     * Despite the name, this only stores the endpoint. It must be called before execution, since
     * loadDataFromNetwork dereferences endpoint immediately.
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
        // A null header map is skipped. add appends, so an endpoint Content-Type header becomes a
        // second value rather than replacing the JSON one.
        if (endpoint.getHeader() != null) {
            for (Map.Entry<String, String> entry : endpoint.getHeader().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                requestHttpHeaders.add(key, value);
            }
        }


        // The entity carries only the headers, so no request body is sent.
        HttpEntity<String> requestHttpEntity = new HttpEntity<String>(requestHttpHeaders);
        // Replaces the template's converters. The String response is read by the
        // StringHttpMessageConverter as UTF-8.
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new FormHttpMessageConverter());
        messageConverters.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        messageConverters.add(new MappingJacksonHttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);

        // The timeout is applied only to the two factory types checked here. TIMEOUT is in
        // milliseconds, so 40000 gives 40 seconds for connecting and for reading.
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

        // If the exchange throws, for example on an error status under RestTemplate's default
        // error handler, the log line below is skipped.
        ResponseEntity<String> responseEntity = restTemplate.exchange(endpoint.getFullUrl(), HttpMethod.GET, requestHttpEntity, String.class);

        Log.d("urlGet", endpoint.getFullUrl());
        return responseEntity.getBody();
    }
}
