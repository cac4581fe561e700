package org.zalando.boot.etcd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Client of etcd's v2 keys API. Each request tries the locations in order and goes on to the next
 * when one cannot be reached; after all of them failed it is tried retryCount more times,
 * retryDuration milliseconds apart.
 */
@Setter
public class EtcdClient {

    private final RestTemplate template;

    private List<String> locations;

    private int retryCount;

    private int retryDuration;

    /**
     * When true, the locations are replaced by the members' client URLs before the first request.
     */
    private boolean updateLocations;

    public EtcdClient(RestTemplate template, List<String> locations) {
        this.template = template;
        this.locations = locations;
    }

    public EtcdResponse get(String key, boolean recursive) throws EtcdException {
        return execute(HttpMethod.GET, "/v2/keys/" + key, EtcdResponse.class, "recursive", recursive);
    }

    /**
     * Creates the key only when it is absent (else errorCode 105); a null ttl lets it last.
     */
    public EtcdResponse putIfAbsent(String key, String value, Integer ttl) throws EtcdException {
        return execute(HttpMethod.PUT, "/v2/keys/" + key, EtcdResponse.class, "value", value, "prevExist",
                false, "ttl", ttl);
    }

    /**
     * Deletes the key only when its value is prevValue (else errorCode 101).
     */
    public EtcdResponse compareAndDelete(String key, String prevValue) throws EtcdException {
        return execute(HttpMethod.DELETE, "/v2/keys/" + key, EtcdResponse.class, "prevValue", prevValue);
    }

    private <T> T execute(HttpMethod method, String path, Class<T> type, Object... params)
            throws EtcdException {
        if (updateLocations) {
            updateLocations = false;
            List<String> clientUrls = new ArrayList<>();
            for (JsonNode member : execute(HttpMethod.GET, "/v2/members", JsonNode.class).path("members")) {
                for (JsonNode url : member.path("clientURLs")) {
                    clientUrls.add(url.asText());
                }
            }
            locations = clientUrls;
        }
        ResourceAccessException failure = null;
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(retryDuration);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            for (String location : locations) {
                UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(location).path(path);
                for (int i = 0; i < params.length; i += 2) {
                    if (params[i + 1] != null) {
                        uri.queryParam((String) params[i], params[i + 1]);
                    }
                }
                try {
                    return template.exchange(uri.build().encode().toUri(), method, null, type).getBody();
                } catch (HttpStatusCodeException e) {
                    throw error(e);
                } catch (ResourceAccessException e) {
                    failure = e;
                }
            }
        }
        throw new EtcdException(0, "etcd cannot be reached at " + locations, failure);
    }

    private static EtcdException error(HttpStatusCodeException e) {
        try {
            JsonNode error = new ObjectMapper().readTree(e.getResponseBodyAsString());
            return new EtcdException(error.path("errorCode").asInt(),
                    error.path("message").asText() + ": " + error.path("cause").asText(), e);
        } catch (IOException notJson) {
            return new EtcdException(0, e.getMessage(), e);
        }
    }

}
