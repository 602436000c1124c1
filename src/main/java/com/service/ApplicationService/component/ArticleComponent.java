/*
 * Wraps one RestTemplate in typed calls to the ERP, and every public method ends in exchange,
 * which adds the Basic credentials and, for PATCH only, If-Match *. Collection reads go fetchList,
 * then fetch, then exchange, and the OData value array is unwrapped last. Any RestClientException
 * on that path, including a body Jackson can't read, comes back as null. The count and image reads
 * call exchange directly, so their failures reach the caller, the image's as an IOException. The
 * link update alone returns the ERP's error status instead of throwing.
 */
package com.service.ApplicationService.component;

import com.service.ApplicationService.config.AuthConfiguration;
import com.service.ApplicationService.model.EcomItem;
import com.service.ApplicationService.model.EcomItemInvariant;
import com.service.ApplicationService.model.ItemAttribut;
import com.service.ApplicationService.model.PatchArticle;
import com.service.ApplicationService.model.Picture;
import com.service.ApplicationService.model.http.HttpResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Talks to the ERP's OData API. Every URL comes already encoded from ArticleService and is sent as
 * it is. Where the ERP answers an error status or can't be reached, the fetches give null.
 */
@Component
public class ArticleComponent {

    /**
     * An OData collection: the entities stand in its value array.
     */
    record ODataList<T>(List<T> value) {
    }

    /**
     * Shared by every call, since a built RestTemplate is thread-safe. The test binds its mock
     * server to this field by name, so renaming the field breaks every test.
     */
    private final RestTemplate restTemplate;

    /**
     * Going through Boot's builder keeps Boot's message converters. The request factory Boot would
     * otherwise pick could rest on HttpURLConnection, which rejects the PATCH method.
     */
    public ArticleComponent(RestTemplateBuilder restTemplateBuilder) {
        // The JDK HttpClient can send PATCH.
        this.restTemplate = restTemplateBuilder.requestFactoryBuilder(ClientHttpRequestFactoryBuilder.jdk()).build();
    }

    public List<EcomItem> fetchItems(String url, AuthConfiguration authConfiguration) {
        return fetchList(url, authConfiguration, new ParameterizedTypeReference<ODataList<EcomItem>>() {});
    }

    /**
     * Only the first row is used, since the URL filters on one number and any further rows are
     * ignored. The result is null both when the call failed and when nothing matched.
     */
    public EcomItem fetchItemByNum(String url, AuthConfiguration authConfiguration) {
        List<EcomItem> items = fetchItems(url, authConfiguration);
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    public List<EcomItemInvariant> fetchVariantItems(String url, AuthConfiguration authConfiguration) {
        return fetchList(url, authConfiguration, new ParameterizedTypeReference<ODataList<EcomItemInvariant>>() {});
    }

    public List<ItemAttribut> fetchVariantItemAttributes(String url, AuthConfiguration authConfiguration) {
        return fetchList(url, authConfiguration, new ParameterizedTypeReference<ODataList<ItemAttribut>>() {});
    }

    /**
     * Reads the picture's description; null where the item has none. Its url points at this
     * service's own picture endpoint, on the scheme, host and port the caller used.
     */
    public Picture getPicture(String url, EcomItem item, AuthConfiguration authConfiguration, HttpServletRequest request) {
        // Null here covers an error answer, such as a 404 for an item without a picture, and a
        // description that couldn't be read.
        Picture picture = fetch(url, authConfiguration, ParameterizedTypeReference.forType(Picture.class));
        if (picture != null) {
            // Whatever url the ERP sent is replaced. fromContextPath takes the scheme, host, port
            // and context path from the request, and the id is expanded into the path, so id R1 on
            // localhost gives /api/articles/picture/R1 on that host.
            picture.setUrl(ServletUriComponentsBuilder.fromContextPath(request)
                    .path("/api/articles/picture/{id}").buildAndExpand(picture.getId()).toUriString());
        }
        return picture;
    }

    public byte[] fetchImage(String url, AuthConfiguration authConfiguration) throws IOException {
        try {
            // The body is read as raw bytes. An error status or a refused connection becomes an
            // IOException that carries the URL.
            return exchange(url, HttpMethod.GET, null, authConfiguration, ParameterizedTypeReference.<byte[]>forType(byte[].class)).getBody();
        } catch (RestClientException e) {
            throw new IOException("The ERP gave no picture at " + url, e);
        }
    }

    public int getCountArticle(String url, AuthConfiguration authConfiguration) {
        // $count comes as plain text and is read as a String, and trim drops a trailing newline,
        // so "3\n" gives 3. Nothing is caught here: an error status throws, and non-numeric text
        // throws NumberFormatException.
        String count = exchange(url, HttpMethod.GET, null, authConfiguration, ParameterizedTypeReference.<String>forType(String.class)).getBody();
        return Integer.parseInt(count.trim());
    }

    /**
     * Sends the link with PATCH and hands back the ERP's status and body, error statuses included.
     */
    public HttpResponse updateLinkArticle(String url, AuthConfiguration authConfiguration, PatchArticle patchArticle) {
        try {
            ResponseEntity<String> response = exchange(url, HttpMethod.PATCH, patchArticle, authConfiguration, ParameterizedTypeReference.<String>forType(String.class));
            return new HttpResponse(response.getStatusCode().value(), response.getBody());
        } catch (HttpStatusCodeException e) {
            return new HttpResponse(e.getStatusCode().value(), e.getResponseBodyAsString());
        }
    }

    private <T> List<T> fetchList(String url, AuthConfiguration authConfiguration, ParameterizedTypeReference<ODataList<T>> type) {
        ODataList<T> list = fetch(url, authConfiguration, type);
        return list == null ? null : list.value();
    }

    private <T> T fetch(String url, AuthConfiguration authConfiguration, ParameterizedTypeReference<T> type) {
        try {
            return exchange(url, HttpMethod.GET, null, authConfiguration, type).getBody();
        } catch (RestClientException e) {
            return null;
        }
    }

    private <T> ResponseEntity<T> exchange(String url, HttpMethod method, Object body, AuthConfiguration authConfiguration, ParameterizedTypeReference<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(authConfiguration.getUsername(), authConfiguration.getPassword());
        if (method == HttpMethod.PATCH) {
            // * matches any current ETag, so the ERP doesn't refuse the update over a stale
            // version.
            headers.setIfMatch("*");
        }
        // URI.create sends the string exactly as given. Passing a String would make RestTemplate
        // encode it again, turning %20 into %2520. A raw space in the URL makes URI.create throw
        // IllegalArgumentException.
        return restTemplate.exchange(URI.create(url), method, new HttpEntity<>(body, headers), type);
    }
}
