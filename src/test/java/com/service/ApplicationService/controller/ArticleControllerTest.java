/*
 * Runs each request through MockMvc while the component's RestTemplate talks to the mock server,
 * so each assertion also fixes the exact ERP URL built, down to doubled quotes and %20. bindErp
 * registers shared answers before every test, and tests add their own. ignoreExpectOrder lets
 * requests come in any order, and manyTimes lets one answer serve repeated calls. No test calls
 * verify, so unused answers don't fail a test. A request that no answer matches throws
 * AssertionError, which the component's RestClientException catch doesn't swallow.
 */
package com.service.ApplicationService.controller;

import com.service.ApplicationService.component.ArticleComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import static org.hamcrest.Matchers.anEmptyMap;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withResourceNotFound;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The controller, the service and the component as the application joins them, with the ERP
 * played by a MockRestServiceServer that answers the exact URLs the service builds.
 */
@SpringBootTest(properties = {"api.base_url=http://erp/", "api.host=http://erp/pictures", "api.base_url_beta=http://erp/beta",
        "api.username=user", "api.password=secret"})
@AutoConfigureMockMvc
class ArticleControllerTest {

    // Item 1000 isn't perishable and has two real variants. Its update time of 23:30 shows the
    // one-hour shift rolling into the next day, and its maxAllowedQuantity of 12 is what the
    // invariant page expects for both variants.
    static final String ITEM_1000 = """
            {"itemNo":"1000","referenceItem":"R1","perishableProduct":false,"Last_DateTime_Modified":"2024-05-01T10:15:30.123Z",
             "Last_modification_date_api":"2024-05-01T23:30:00Z","maxAllowedQuantity":12,"stock":40}""";
    // Item 2000 is perishable, so it gets a variant built from the item itself. Its modification
    // time has two fraction digits, which the shift keeps as two, and its update time of 07:59:59
    // reappears shifted on that variant.
    static final String ITEM_2000 = """
            {"itemNo":"2000","referenceItem":"R2","perishableProduct":true,"Last_DateTime_Modified":"2024-06-10T08:00:00.45Z",
             "Last_modification_date_api":"2024-06-10T07:59:59Z","maxAllowedQuantity":4,"stock":15}""";
    // Page URL for offset 0 and size 2, with $top and $skip left unencoded; filters are appended
    // after it with &$filter.
    static final String ITEMS = "http://erp/items?$top=2&$skip=0";
    // Prefix of every attribute query; the quoted item number follows, optionally with a Variant
    // clause after it.
    static final String ATTRIBUTES = "http://erp/itemVariantAttributes?$filter=Item_No%20eq%20";

    @Autowired
    MockMvc mvc;

    @Autowired
    ArticleComponent articleComponent;

    MockRestServiceServer erp;

    /**
     * Binds the ERP to the component and serves the pictures, variants and attributes of items
     * 1000 (two variants) and 2000 (perishable, so it gets the synthetic variant).
     */
    @BeforeEach
    void bindErp() {
        // Binding swaps the template's request factory, so no call made during a test reaches a
        // real host.
        erp = MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(articleComponent, "restTemplate"))
                .ignoreExpectOrder(true).build();
        // Item 1000's picture description, looked up by its referenceItem R1; the bytes live at
        // another URL.
        answer("http://erp/pictures(R1)/picture", "{\"id\":\"R1\",\"contentType\":\"image/png\"}");
        // A 404 for R2 makes the component return null, so item 2000 has no picture. This
        // expectation checks no Authorization header.
        erp.expect(manyTimes(), requestTo("http://erp/pictures(R2)/picture")).andRespond(withResourceNotFound());
        answer("http://erp/itemVariants?$filter=Item_No%20eq%20'1000'", odata("""
                {"Item_No":"1000","code":"BTL 75","sku":"1000-75","maxAllowedQuantity":6,"Last_modification_date_api":"2024-05-02T09:00:00.5Z"}""", """
                {"Item_No":"1000","code":"MAG","sku":"1000-MAG","maxAllowedQuantity":2,"Last_modification_date_api":"2024-05-03T23:45:10Z"}"""));
        // The assertions expect only the built variant for 2000, so this 500G row never shows up
        // in the output.
        answer("http://erp/itemVariants?$filter=Item_No%20eq%20'2000'", odata("""
                {"Item_No":"2000","code":"500G","sku":"2000-500G","Last_modification_date_api":"2024-06-10T07:00:00Z"}"""));
        // The variant code BTL 75 appears as BTL%2075 inside the quoted literal.
        answer(ATTRIBUTES + "'1000'%20and%20Variant%20eq%20'BTL%2075'", odata(attribute("Couleur", "Rouge"), attribute("Contenance", "75 cl")));
        // Two rows of one type must come out grouped under Couleur, in ERP order.
        answer(ATTRIBUTES + "'1000'%20and%20Variant%20eq%20'MAG'", odata(attribute("Couleur", "Rouge"), attribute("Couleur", "Grenat")));
        // Item-level attributes with no Variant clause; the page test expects them on 2000's built
        // variant.
        answer(ATTRIBUTES + "'2000'", odata(attribute("Affinage", "12 mois")));
        // Empty for the built variant's own code; the last-modified test expects an empty
        // attribute map there, unlike the page test.
        answer(ATTRIBUTES + "'2000'%20and%20Variant%20eq%20'2000'", odata());
    }

    // Besides the URL, each answer requires the Authorization header to equal the fixed Basic
    // value, so a call with other credentials finds no match.
    void answer(String url, String json) {
        erp.expect(manyTimes(), requestTo(url)).andExpect(header("Authorization", "Basic dXNlcjpzZWNyZXQ="))
                .andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
    }

    // Wraps rows in the value array that ODataList reads; with no rows, odata() gives an empty
    // array.
    static String odata(String... rows) {
        return "{\"value\":[" + String.join(",", rows) + "]}";
    }

    // Joins the strings without escaping, so neither may contain a quote or a backslash.
    static String attribute(String type, String description) {
        return "{\"type\":\"" + type + "\",\"description\":\"" + description + "\"}";
    }

    // Worked shift on item 1000: 10:15:30.123 becomes 11:15:30.123, and 23:30:00 becomes 00:30:00
    // of the next day. The picture url takes MockMvc's default host, localhost, with no port. The
    // built variant shows the item's update time plus one hour, 07:59:59 to 08:59:59, not the
    // served row's 07:00.
    @Test
    void articlesShiftDatesAndGiveRealOrSyntheticVariants() throws Exception {
        answer(ITEMS, odata(ITEM_1000, ITEM_2000));
        mvc.perform(get("/api/articles?offset=0&size=2")).andExpect(status().isOk())
                // One hour forward: fraction digits kept, 23:30 rolled over to the next day
                .andExpect(jsonPath("$[0].Last_DateTime_Modified").value("2024-05-01T11:15:30.123Z"))
                .andExpect(jsonPath("$[0].Last_modification_date_api").value("2024-05-02T00:30:00Z"))
                .andExpect(jsonPath("$[1].Last_DateTime_Modified").value("2024-06-10T09:00:00.45Z"))
                .andExpect(jsonPath("$[0].picture.url").value("http://localhost/api/articles/picture/R1"))
                .andExpect(jsonPath("$[1].picture").doesNotExist())
                // Real variants, attributes grouped by type, the code encoded in the attribute query
                .andExpect(jsonPath("$[0].variants[*].code", contains("BTL 75", "MAG")))
                .andExpect(jsonPath("$[0].variants[0].Last_modification_date_api").value("2024-05-02T10:00:00.5Z"))
                .andExpect(jsonPath("$[0].variants[0].listItemAttributes.Contenance", contains("75 cl")))
                .andExpect(jsonPath("$[0].variants[1].listItemAttributes.Couleur", contains("Rouge", "Grenat")))
                // The perishable item's variant is built from the item itself
                .andExpect(jsonPath("$[1].variants[*].code", contains("2000")))
                .andExpect(jsonPath("$[1].variants[0].sku").value("2000"))
                .andExpect(jsonPath("$[1].variants[0].Last_modification_date_api").value("2024-06-10T08:59:59Z"))
                .andExpect(jsonPath("$[1].variants[0].listItemAttributes.Affinage", contains("12 mois")));
    }

    @Test
    void anErpErrorGivesAnEmptyList() throws Exception {
        // A 500 becomes null in the component, yet the route still answers 200 with an empty
        // array. This expectation matches once and skips the header check.
        erp.expect(requestTo(ITEMS)).andRespond(withServerError());
        mvc.perform(get("/api/articles?offset=0&size=2")).andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(0)));
    }

    @Test
    void countReadsThePlainNumber() throws Exception {
        // The count comes as plain text; the component trims and parses it, and the route writes
        // the bare number.
        erp.expect(requestTo("http://erp/items/$count")).andRespond(withSuccess("3", MediaType.TEXT_PLAIN));
        mvc.perform(get("/api/articles/count")).andExpect(jsonPath("$").value(3));
    }

    @Test
    void oneArticleByNumberOr404() throws Exception {
        // A quote in the number is doubled inside the OData literal. An empty value array makes
        // the lookup return null, which the controller turns into 404.
        answer("http://erp/items?$filter=itemNo%20eq%20'1000'", odata(ITEM_1000));
        answer("http://erp/items?$filter=itemNo%20eq%20'9''9'", odata());
        mvc.perform(get("/api/articles/1000")).andExpect(status().isOk())
                .andExpect(jsonPath("$.Last_DateTime_Modified").value("2024-05-01T11:15:30.123Z"))
                .andExpect(jsonPath("$.variants[*].sku", contains("1000-75", "1000-MAG")))
                .andExpect(jsonPath("$.picture.contentType").value("image/png"));
        mvc.perform(get("/api/articles/9'9")).andExpect(status().isNotFound());
    }

    @Test
    void articlesOfACategory() throws Exception {
        answer(ITEMS + "&$filter=Ecom_Category%20eq%20'VIN'", odata(ITEM_1000, ITEM_2000));
        mvc.perform(get("/api/articles/category/VIN?offset=0&size=2"))
                .andExpect(jsonPath("$[*].itemNo", contains("1000", "2000")))
                .andExpect(jsonPath("$[1].variants[0].code").value("2000"));
    }

    @Test
    void articlesOfAManufacturerWithAQuoteDoubled() throws Exception {
        // The path segment L'ATELIER reaches the ERP as 'L''ATELIER'.
        answer(ITEMS + "&$filter=Manufacturer_Code%20eq%20'L''ATELIER'", odata(ITEM_1000, ITEM_2000));
        mvc.perform(get("/api/articles/manufacturer/L'ATELIER?offset=0&size=2"))
                .andExpect(jsonPath("$[*].itemNo", contains("1000", "2000")))
                .andExpect(jsonPath("$[0].variants[1].listItemAttributes.Couleur", contains("Rouge", "Grenat")));
    }

    @Test
    void articlesByLastUpdateKeepTheirDates() throws Exception {
        // Here the bounds go out unshifted: a start without a fraction gains .000, and .250 stays
        // as given. Item and real variant dates come back as sent, the built variant still shows
        // 08:59:59, and no variant gets attributes.
        answer(ITEMS + "&$filter=Last_modification_date_api%20ge%202024-05-01T00:00:00.000Z%20and%20Last_modification_date_api%20le%202024-06-30T12:00:00.250Z",
                odata(ITEM_1000, ITEM_2000));
        mvc.perform(get("/api/articles/last-update?offset=0&size=2&startDate=2024-05-01T00:00:00Z&endDate=2024-06-30T12:00:00.250Z"))
                .andExpect(jsonPath("$[0].Last_DateTime_Modified").value("2024-05-01T10:15:30.123Z"))
                .andExpect(jsonPath("$[0].variants[0].Last_modification_date_api").value("2024-05-02T09:00:00.5Z"))
                .andExpect(jsonPath("$[1].variants[0].Last_modification_date_api").value("2024-06-10T08:59:59Z"))
                .andExpect(jsonPath("$[1].variants[0].listItemAttributes").doesNotExist());
    }

    @Test
    void articlesByLastModificationMoveTheBoundsBackAndFilterACategoryOnlyWhenGiven() throws Exception {
        // The bounds move back one hour and gain three fraction digits: a start of 00:30 becomes
        // 23:30 of the previous day, and an end of 00:00 becomes 23:00.
        String range = ITEMS + "&$filter=Last_DateTime_Modified%20ge%202024-04-30T23:30:00.000Z%20and%20Last_DateTime_Modified%20le%202024-06-30T23:00:00.000Z";
        answer(range, odata(ITEM_1000, ITEM_2000));
        // The category clause is joined with %20and after the range, and only when category is
        // given.
        answer(range + "%20and%20Ecom_Category%20eq%20'VIN'", odata(ITEM_1000));
        String call = "/api/articles/last-modified?offset=0&size=2&startDate=2024-05-01T00:30:00Z&endDate=2024-07-01T00:00:00Z";
        mvc.perform(get(call))
                .andExpect(jsonPath("$[0].Last_DateTime_Modified").value("2024-05-01T11:15:30.123Z"))
                .andExpect(jsonPath("$[1].variants[0].listItemAttributes", anEmptyMap()));
        mvc.perform(get(call + "&category=VIN")).andExpect(jsonPath("$[*].itemNo", contains("1000")));
    }

    @Test
    void pictureBytes() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // The content URL comes from api.base_url_beta with the picture id used twice; the bytes
        // must reach the client unchanged.
        erp.expect(requestTo("http://erp/beta(R1)/picture(R1)/content")).andRespond(withSuccess(png, MediaType.IMAGE_PNG));
        mvc.perform(get("/api/articles/picture/R1"))
                .andExpect(result -> assertArrayEquals(png, result.getResponse().getContentAsByteArray()));
    }

    @Test
    void updateLinkSendsAPatchAndHandsBackTheErpStatus() throws Exception {
        // The PATCH must carry If-Match * and a JSON body that compares leniently to the client's.
        // The ERP's 204 comes back as status 204 inside a 200 response.
        erp.expect(requestTo("http://erp/items(itemNo='1000')")).andExpect(method(HttpMethod.PATCH))
                .andExpect(header("If-Match", "*")).andExpect(content().json("{\"Ecom_Link\":\"https://shop/p/1000\"}"))
                .andRespond(withStatus(HttpStatus.NO_CONTENT));
        // A 412 with a body reaches the component as an HttpStatusCodeException, which it turns
        // into status and body instead of failing.
        erp.expect(requestTo("http://erp/items(itemNo='O''K')")).andRespond(withStatus(HttpStatus.PRECONDITION_FAILED).body("stale"));
        mvc.perform(patch("/api/articles/1000/link").contentType(MediaType.APPLICATION_JSON).content("{\"Ecom_Link\":\"https://shop/p/1000\"}"))
                .andExpect(jsonPath("$.status").value(204));
        mvc.perform(patch("/api/articles/O'K/link").contentType(MediaType.APPLICATION_JSON).content("{\"Ecom_Link\":\"x\"}"))
                .andExpect(jsonPath("$.status").value(412)).andExpect(jsonPath("$.body").value("stale"));
    }

    @Test
    void invariantsOfAPageTakeTheParentsLimitsAndShiftedDates() throws Exception {
        // One invariant per variant, three here. The two real variants of 1000 take the parent's
        // limit of 12, not their own 6 and 2, and the built one takes 4. The variant time 23:45:10
        // shifts to 00:45:10 of the next day.
        answer(ITEMS, odata(ITEM_1000, ITEM_2000));
        mvc.perform(get("/api/invariants?offset=0&size=2"))
                .andExpect(jsonPath("$[*].sku", contains("1000-75", "1000-MAG", "2000")))
                .andExpect(jsonPath("$[*].maxAllowedQuantity", contains(12, 12, 4)))
                .andExpect(jsonPath("$[*].Last_modification_date_api", contains("2024-05-02T10:00:00.5Z", "2024-05-04T00:45:10Z", "2024-06-10T08:59:59Z")));
    }

    @Test
    void invariantsOfOneItemTakeTheVariantsLimitsAndNoneForAnUnknownItem() throws Exception {
        // Looked up by number, the variants keep their own limits, and an unknown number gives 200
        // with an empty list.
        answer("http://erp/items?$filter=itemNo%20eq%20'1000'", odata(ITEM_1000));
        answer("http://erp/items?$filter=itemNo%20eq%20'9999'", odata());
        mvc.perform(get("/api/invariants/1000"))
                .andExpect(jsonPath("$[*].sku", contains("1000-75", "1000-MAG")))
                .andExpect(jsonPath("$[*].maxAllowedQuantity", contains(6, 2)));
        mvc.perform(get("/api/invariants/9999")).andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(0)));
    }

    @Test
    void invariantsByDateRangeAndCategory() throws Exception {
        // Both bounds move back one hour, 00:00 becoming 23:00 of the previous day, and the
        // required category clause follows them.
        answer(ITEMS + "&$filter=Last_modification_date_api%20ge%202024-05-31T23:00:00.000Z%20and%20Last_modification_date_api%20le%202024-06-30T23:00:00.000Z"
                + "%20and%20Ecom_Category%20eq%20'FROMAGE'", odata(ITEM_2000));
        mvc.perform(get("/api/invariants/date?offset=0&size=2&startDate=2024-06-01T00:00:00Z&endDate=2024-07-01T00:00:00Z&category=FROMAGE"))
                .andExpect(jsonPath("$[*].sku", containsInAnyOrder("2000")))
                .andExpect(jsonPath("$[0].Last_modification_date_api").value("2024-06-10T08:59:59Z"));
    }
}
