/*
 * Reads catalogue items, their variants and attributes from a remote OData API through
 * ArticleComponent and reshapes them for callers. Most public methods build a query URL from
 * baseUrl and a resource path, with $top and $skip paging and $filter clauses, and pass it with
 * authConfiguration to the component. Item and variant dates that come back are moved one hour
 * later through ITEM_DATE_FORMATTER, and some date queries first move their bounds one hour
 * earlier. An item whose perishable flag is not false, or which has no fetched variants, gets one
 * variant built from its own fields. The Invariant methods flatten the same data into stock and
 * price rows without pictures or attributes.
 */
package com.service.ApplicationService.service;

import com.service.ApplicationService.component.ArticleComponent;
import com.service.ApplicationService.config.AuthConfiguration;
import com.service.ApplicationService.model.EcomItem;
import com.service.ApplicationService.model.EcomItemInvariant;
import com.service.ApplicationService.model.Invariant;
import com.service.ApplicationService.model.ItemAttribut;
import com.service.ApplicationService.model.PatchArticle;
import com.service.ApplicationService.model.Picture;
import com.service.ApplicationService.model.http.HttpResponse;
import com.service.ApplicationService.utils.HttpRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The fields are set at startup and only read afterwards, and every call builds its own URLs and
 * lists, so no state is carried from one call to the next.
 */
@Service
public class ArticleService {

    /**
     * Item and variant dates such as 2024-05-01T10:15:30.123Z. It reads three, two, one or no
     * fraction digits and prints the fraction only where it is not zero, with no trailing zeros.
     */
    private static final DateTimeFormatter ITEM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 3, true)
            .appendLiteral('Z')
            .toFormatter();

    /**
     * Carries out every remote call in this class: item, variant and attribute lists, single
     * items, pictures, image bytes, the count and the patch.
     */
    @Autowired
    private final ArticleComponent dataExchange;

    /**
     * Passed unchanged to each component call alongside the URL; this class never reads it itself.
     */
    @Autowired
    private final AuthConfiguration authConfiguration;


    /**
     * Root of the item, variant and attribute queries; each query is this value, then one of the
     * resource paths below, then a query string.
     */
    @Value("${api.base_url}")
    private String baseUrl;

    /**
     * Prefix for picture URLs, completed as host + "(" + reference + ")/picture" with the item's
     * reference rather than its number.
     */
    @Value("${api.host}")
    private String host;

    /**
     * Read by getPicture and by no other method, to request raw image content.
     */
    @Value("${api.base_url_beta}")
    private String baseUrlBeta;

    /**
     * Item collection path; also used with /$count for the total and with an (itemNo='…') key for
     * the patch.
     */
    @Value("${api.resource.list_item}")
    private String listItem;

    /**
     * Variant collection path; each variant query in this class filters it by Item_No.
     */
    @Value("${api.resource.list_item_variant}")
    private String listItemVariant;

    /**
     * Attribute collection path, filtered by Item_No, and also by Variant wherever a variant code
     * is used.
     */
    @Value("${api.resource.list_attributs_variant}")
    private String listAttributsVariant;


    public ArticleService(ArticleComponent dataExchange, AuthConfiguration authConfiguration) {
        this.dataExchange = dataExchange;
        this.authConfiguration = authConfiguration;
    }


    /**
     * Returns one page of items with picture and variants attached. Example: offset 40 and size 20
     * request ?$top=20&$skip=40. A null from fetchItems gives an empty list; a date that fails to
     * parse throws out of the method.
     */
    public List<EcomItem> getArticles(int offset, int size, HttpServletRequest request) {

        List<EcomItem> ecomItemList = dataExchange.fetchItems(baseUrl + listItem + "?$top=" + size + "&$skip=" + offset, authConfiguration);

        if (ecomItemList == null){
            return Collections.emptyList();
        }

        // ITEM_DATE_FORMATTER has no zone field and its trailing 'Z' is a literal, so withZone(UTC)
        // below supplies the zone that ZonedDateTime.parse needs. It accepts three, two, one or no
        // fractional digits.

        ecomItemList.forEach(ecomItem -> {
            // Extraire la date dans l'objet
            String dateStr = ecomItem.getLastDateTimeModified();

            // Convertir la date en ZonedDateTime
            ZonedDateTime dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));

            // Ajouter une heure
            ZonedDateTime newDateTime = dateTime.plusHours(1);

            // Reformater la date
            String newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);

            // Mettre à jour l'objet avec la nouvelle date
            ecomItem.setLastDateTimeModified(newDateStr);

            // Same one-hour shift for the second date field; example 2024-05-01T23:30:00Z becomes
            // 2024-05-02T00:30:00Z, so the day can roll over. A null value makes parse throw
            // NullPointerException.
            dateStr = ecomItem.getLastUpdateDate();

            // The zone is applied only when parsing; formatting needs none because the result is
            // in UTC and the Z is printed as a literal.
            dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));

            newDateTime = dateTime.plusHours(1);

            // Fractions keep at most three digits and lose trailing zeros: 10:15:30.120Z comes
            // back as 11:15:30.12Z, and 10:15:30.000Z as 11:15:30Z.
            newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);

            ecomItem.setLastUpdateDate(newDateStr);
        });

        // Each item's lookups run in a CompletableFuture on the default asynchronous pool. Because
        // the stream is sequential and lazy, each future is joined by the next map step before the
        // following item's future is created, so items are handled one after another and the
        // result keeps the fetched order.
        return ecomItemList.stream()
                .map(item -> CompletableFuture.supplyAsync(() -> {

                    // The picture URL uses the item's reference in parentheses; example reference
                    // R1 gives host + "(R1)/picture". The item and the servlet request are handed
                    // to the component as well.
                    Picture picture = dataExchange.getPicture(host + "(" + item.getReferenceItem() + ")/picture", item, authConfiguration, request);

                    item.setPicture(picture);

                    // Example: item number 1000 gives $filter=Item_No%20eq%20'1000', where each
                    // %20 is a space in the OData expression.
                    List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + item.getNo() + "'", authConfiguration);

                    // An item keeps its fetched variants only when at least one was fetched and
                    // its flag equals false; Boolean.FALSE.equals is false for true and for null,
                    // so a null flag also leads to the built variant.
                    if (ecomItemInvariantList == null || ecomItemInvariantList.isEmpty() || !Boolean.FALSE.equals(item.isPerishableProduct())){

                        // The built variant copies the item's prices, VAT, stock and limits and
                        // uses the item number as both code and SKU, so the item reaches callers
                        // as a one-variant product.
                        EcomItemInvariant ecomItemInvariant = new EcomItemInvariant();

                        ecomItemInvariant.setItem_No(item.getNo());
                        ecomItemInvariant.setCode(item.getNo());
                        ecomItemInvariant.setUnitPriceHT(item.getUnitPriceHT());
                        ecomItemInvariant.setVATRate(item.getVATRate());
                        ecomItemInvariant.setUnitPriceTTC(item.getUnitPriceTTC());
                        ecomItemInvariant.setPercentAlcoholLabel(item.getPercentAlcoholLabel());
                        ecomItemInvariant.setSku(item.getNo());
                        ecomItemInvariant.setStock(item.getStock());
                        ecomItemInvariant.setYearCode(item.getYearCode());
                        ecomItemInvariant.setMaxAllowedQuantity(item.getMaxAllowedQuantity());
                        ecomItemInvariant.setRestriction(item.getRestriction());
                        ecomItemInvariant.setVATCode(item.getVATCode());
                        // The item's date is already shifted above, so it is copied as it is.
                        ecomItemInvariant.setLastUpdateDate(item.getLastUpdateDate());

                        // With no Variant clause, this asks for every attribute row of the item.
                        List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?"+ "$filter=Item_No%20eq%20'" + ecomItemInvariant.getItem_No() + "'", authConfiguration);

                        if (variantAttributesList != null && !variantAttributesList.isEmpty()) {

                            // groupingBy collects descriptions per type in fetched order; rows
                            // (Color, Red), (Color, White), (Size, 75cl) give {Color=[Red, White],
                            // Size=[75cl]}. A null type makes groupingBy throw
                            // NullPointerException.
                            Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                    .collect(Collectors.groupingBy(
                                            ItemAttribut::getType,
                                            Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                    ));

                            ecomItemInvariant.setListItemAttributes(groupedAttributes);
                        } else {
                            // Null and empty results both leave an empty map, so the built variant
                            // here always carries a map.
                            ecomItemInvariant.setListItemAttributes(Collections.emptyMap());
                        }

                        // A new list holds the single built variant, which replaces whatever
                        // variants the item had.
                        List<EcomItemInvariant> listVariants = new ArrayList<>();
                        listVariants.add(ecomItemInvariant);
                        item.setVariants(listVariants);
                    } else {

                        // Each fetched variant is changed in place: its date moves one hour later
                        // and its attributes are looked up by item number and variant code, so
                        // updatedVariants holds the same objects as ecomItemInvariantList. These
                        // requests run one after another inside this item's task.
                        List<EcomItemInvariant> updatedVariants = ecomItemInvariantList.stream().map(variant -> {
                            // Unlike convertDateUTC, an unparsable variant date here throws
                            // DateTimeParseException and fails the item's future.
                            variant.setLastUpdateDate(ZonedDateTime.parse(variant.getLastUpdateDate(), ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC)).plusHours(1).format(ITEM_DATE_FORMATTER));

                            List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?" + "$filter=Item_No%20eq%20'" + variant.getItem_No() + "'%20and%20Variant%20eq%20'" + HttpRequest.encodeUrl(variant.getCode())+ "'", authConfiguration);

                            if (variantAttributesList != null && !variantAttributesList.isEmpty()) {

                                Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                        .collect(Collectors.groupingBy(
                                                ItemAttribut::getType,
                                                Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                        ));

                                variant.setListItemAttributes(groupedAttributes);

                            } else {
                                // An empty or null result leaves an empty map, matching the
                                // built-variant branch.
                                variant.setListItemAttributes(Collections.emptyMap());
                            }


                            return variant;
                        }).toList();

                        // The mapped objects are copied back into the fetched list, which must
                        // allow changes or clear and addAll throw UnsupportedOperationException;
                        // the list from toList() cannot be changed.
                        ecomItemInvariantList.clear();
                        ecomItemInvariantList.addAll(updatedVariants);

                        item.setVariants(ecomItemInvariantList);

                    }

                    // join rethrows any exception from this task wrapped in CompletionException,
                    // ending the whole call without a partial list.
                    return item;
                }))
                .map(CompletableFuture::join)
                .collect(Collectors.toList());

    }



    /**
     * Looks up one item by number and enriches it like the list methods, but on the calling thread
     * and with the picture fetched last. Returns null when the component finds no item. Example:
     * number AB'1 is sent as itemNo%20eq%20'AB''1'.
     */
    public EcomItem findArticleByNo(String noItem, HttpServletRequest request) {

        EcomItem ecomItem = dataExchange.fetchItemByNum(baseUrl + listItem + "?" +"$filter=itemNo%20eq%20'" + escapeODataValue(noItem) +"'", authConfiguration);

        if ( ecomItem  == null){
            return null;
        }

        // Same one-hour shift as in getArticles, done before the variants are built, so a built
        // variant takes over the already shifted update date.
        String dateStr = ecomItem.getLastDateTimeModified();

        // Convertir la date en ZonedDateTime
        ZonedDateTime dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));

        // Ajouter une heure
        ZonedDateTime newDateTime = dateTime.plusHours(1);

        // Reformater la date
        String newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);

        // Mettre à jour l'objet avec la nouvelle date
        ecomItem.setLastDateTimeModified(newDateStr);

        dateStr = ecomItem.getLastUpdateDate();

        dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));

        newDateTime = dateTime.plusHours(1);

        newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);

        ecomItem.setLastUpdateDate(newDateStr);

        // This filter uses the caller's escaped number rather than the fetched item's number.
        List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + escapeODataValue(noItem) + "'", authConfiguration);

             // Here the fetched variants are kept whenever the list is non-null and the flag
             // equals false, even when the list is empty; an empty list then leaves the item with
             // no variants.
             if (ecomItemInvariantList != null && Boolean.FALSE.equals(ecomItem.isPerishableProduct())) {
                 List<EcomItemInvariant> updatedVariants = ecomItemInvariantList.stream()
                         .map(variant -> {
                             variant.setLastUpdateDate(ZonedDateTime.parse(variant.getLastUpdateDate(), ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC)).plusHours(1).format(ITEM_DATE_FORMATTER));

                             List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?" + "$filter=Item_No%20eq%20'" + variant.getItem_No() + "'%20and%20Variant%20eq%20'" + HttpRequest.encodeUrl(variant.getCode())+ "'", authConfiguration);

                             // Only a null result is skipped, which leaves the variant's attribute
                             // map untouched; an empty list still gives an empty map through
                             // groupingBy.
                             if (variantAttributesList != null) {
                                 Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                         .collect(Collectors.groupingBy(
                                                 ItemAttribut::getType,
                                                 Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                         ));
                                 variant.setListItemAttributes(groupedAttributes);

                             }

                             return variant;
                         }).toList();

                 ecomItemInvariantList.clear();
                 ecomItemInvariantList.addAll(updatedVariants);

                 ecomItem.setVariants(ecomItemInvariantList);
             } else {
                 // Reached when the variant list is null or the flag is not exactly false; the
                 // built variant mirrors the item as in getArticles.
                 EcomItemInvariant ecomItemInvariant = new EcomItemInvariant();
                 ecomItemInvariant.setItem_No(ecomItem.getNo());
                 ecomItemInvariant.setCode(ecomItem.getNo());
                 ecomItemInvariant.setUnitPriceHT(ecomItem.getUnitPriceHT());
                 ecomItemInvariant.setVATRate(ecomItem.getVATRate());
                 ecomItemInvariant.setUnitPriceTTC(ecomItem.getUnitPriceTTC());
                 ecomItemInvariant.setPercentAlcoholLabel(ecomItem.getPercentAlcoholLabel());
                 ecomItemInvariant.setSku(ecomItem.getNo());
                 ecomItemInvariant.setStock(ecomItem.getStock());
                 ecomItemInvariant.setYearCode(ecomItem.getYearCode());
                 ecomItemInvariant.setMaxAllowedQuantity(ecomItem.getMaxAllowedQuantity());
                 ecomItemInvariant.setRestriction(ecomItem.getRestriction());
                 ecomItemInvariant.setVATCode(ecomItem.getVATCode());
                 ecomItemInvariant.setLastUpdateDate(ecomItem.getLastUpdateDate());

                 List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?"+ "$filter=Item_No%20eq%20'" + ecomItemInvariant.getItem_No() + "'", authConfiguration);

                 // A null attribute list means the built variant's map is not set at all, while
                 // getArticles sets an empty map in that case.
                 if (variantAttributesList != null) {

                     Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                             .collect(Collectors.groupingBy(
                                     ItemAttribut::getType,
                                     Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                             ));

                     ecomItemInvariant.setListItemAttributes(groupedAttributes);

                 }

                 List<EcomItemInvariant> listVariants = new ArrayList<>();
                 listVariants.add(ecomItemInvariant);
                 ecomItem.setVariants(listVariants);

             }


        // The picture comes after the variants, on the calling thread.
        Picture picture = dataExchange.getPicture(host + "(" + ecomItem.getReferenceItem() + ")/picture", ecomItem, authConfiguration, request);

        ecomItem.setPicture(picture);

        return  ecomItem;
    }


    /**
     * Same page-and-enrich steps as getArticles, limited to items whose Ecom_Category equals the
     * escaped code. Example: category W'1 with offset 0 and size 10 gives
     * ?$top=10&$skip=0&$filter=Ecom_Category%20eq%20'W''1'. A null code stays null after escaping
     * and is concatenated as the text null.
     */
    public List<EcomItem> findArticleByCategorie(int offset, int size, String codeCategory, HttpServletRequest request) {


        List<EcomItem> ecomItemList = dataExchange.fetchItems(baseUrl + listItem + "?$top=" + size + "&$skip=" + offset + "&$filter=" + "Ecom_Category%20eq%20'" + escapeODataValue(codeCategory) +"'", authConfiguration);

        if (ecomItemList == null){
            return Collections.emptyList();
        }

           // Both dates of every item are shifted before any variant work, and any parse failure
           // propagates.
           ecomItemList.forEach(ecomItem -> {
               // Extraire la date dans l'objet
               String dateStr = ecomItem.getLastDateTimeModified();

               // Convertir la date en ZonedDateTime
               ZonedDateTime dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));

               // Ajouter une heure
               ZonedDateTime newDateTime = dateTime.plusHours(1);

               // Reformater la date
               String newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);

               // Mettre à jour l'objet avec la nouvelle date
               ecomItem.setLastDateTimeModified(newDateStr);

               dateStr = ecomItem.getLastUpdateDate();

               dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));

               newDateTime = dateTime.plusHours(1);

               newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);

               ecomItem.setLastUpdateDate(newDateStr);
           });


        // As in getArticles, the futures are joined one at a time in list order.
        return ecomItemList.stream()
                .map(item -> CompletableFuture.supplyAsync(() -> {

                    Picture picture = dataExchange.getPicture(host + "(" + item.getReferenceItem() + ")/picture", item, authConfiguration, request);

                    item.setPicture(picture);

                    List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + item.getNo() + "'", authConfiguration);

                    if (ecomItemInvariantList == null || ecomItemInvariantList.isEmpty() || !Boolean.FALSE.equals(item.isPerishableProduct())){

                        EcomItemInvariant ecomItemInvariant = new EcomItemInvariant();

                        ecomItemInvariant.setItem_No(item.getNo());
                        ecomItemInvariant.setCode(item.getNo());
                        ecomItemInvariant.setUnitPriceHT(item.getUnitPriceHT());
                        ecomItemInvariant.setVATRate(item.getVATRate());
                        ecomItemInvariant.setUnitPriceTTC(item.getUnitPriceTTC());
                        ecomItemInvariant.setPercentAlcoholLabel(item.getPercentAlcoholLabel());
                        ecomItemInvariant.setSku(item.getNo());
                        ecomItemInvariant.setStock(item.getStock());
                        ecomItemInvariant.setYearCode(item.getYearCode());
                        ecomItemInvariant.setMaxAllowedQuantity(item.getMaxAllowedQuantity());
                        ecomItemInvariant.setRestriction(item.getRestriction());
                        ecomItemInvariant.setVATCode(item.getVATCode());
                        ecomItemInvariant.setLastUpdateDate(item.getLastUpdateDate());

                        List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?"+ "$filter=Item_No%20eq%20'" + ecomItemInvariant.getItem_No() + "'", authConfiguration);

                        // A null result leaves the map unset; an empty one gives an empty map
                        // through groupingBy.
                        if (variantAttributesList != null) {

                            Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                    .collect(Collectors.groupingBy(
                                            ItemAttribut::getType,
                                            Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                    ));

                            ecomItemInvariant.setListItemAttributes(groupedAttributes);

                        }

                        List<EcomItemInvariant> listVariants = new ArrayList<>();
                        listVariants.add(ecomItemInvariant);
                        item.setVariants(listVariants);
                    } else {

                           // Variants are updated in place and copied back into the fetched list,
                           // as in getArticles.
                           List<EcomItemInvariant> updatedVariants = ecomItemInvariantList.stream().map(variant -> {
                                   variant.setLastUpdateDate(ZonedDateTime.parse(variant.getLastUpdateDate(), ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC)).plusHours(1).format(ITEM_DATE_FORMATTER));

                                   List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?" + "$filter=Item_No%20eq%20'" + variant.getItem_No() + "'%20and%20Variant%20eq%20'" + HttpRequest.encodeUrl(variant.getCode())+ "'", authConfiguration);

                                   if (variantAttributesList != null) {
                                       Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                               .collect(Collectors.groupingBy(
                                                       ItemAttribut::getType,
                                                       Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                               ));
                                       variant.setListItemAttributes(groupedAttributes);

                                   }

                                   return variant;
                       }).toList();

                        ecomItemInvariantList.clear();
                        ecomItemInvariantList.addAll(updatedVariants);

                        item.setVariants(ecomItemInvariantList);

                    }

                    return item;
                }))
                .map(CompletableFuture::join)
                .collect(Collectors.toList());

    }


    /**
     * Same steps as findArticleByCategorie, filtered on Manufacturer_Code instead of
     * Ecom_Category, with the code escaped and quoted.
     */
    public List<EcomItem> findArticleByManufacture(int offset, int size, String manufactureCode, HttpServletRequest request) {


        List<EcomItem> ecomItemList = dataExchange.fetchItems(baseUrl + listItem + "?$top=" + size + "&$skip=" + offset + "&$filter=" + "Manufacturer_Code%20eq%20'" + escapeODataValue(manufactureCode)+"'", authConfiguration);

        if (ecomItemList == null){
            return Collections.emptyList();
        }

        ecomItemList.forEach(ecomItem -> {
            // Extraire la date dans l'objet
            String dateStr = ecomItem.getLastDateTimeModified();

            // Convertir la date en ZonedDateTime
            ZonedDateTime dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));

            // Ajouter une heure
            ZonedDateTime newDateTime = dateTime.plusHours(1);

            // Reformater la date
            String newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);

            // Mettre à jour l'objet avec la nouvelle date
            ecomItem.setLastDateTimeModified(newDateStr);

            dateStr = ecomItem.getLastUpdateDate();

            dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));

            newDateTime = dateTime.plusHours(1);

            newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);

            ecomItem.setLastUpdateDate(newDateStr);
        });

        // Each item's future does its picture, variant and attribute lookups; the join in the next
        // step runs per element, in list order.
        return ecomItemList.stream() .map(item -> CompletableFuture.supplyAsync(() -> {

            Picture picture = dataExchange.getPicture(host + "(" + item.getReferenceItem() + ")/picture", item, authConfiguration, request);

            item.setPicture(picture);


                    List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + item.getNo() + "'", authConfiguration);

                    // Same branch rule: the built variant is used unless the flag equals false and
                    // at least one variant was fetched.
                    if (ecomItemInvariantList == null || ecomItemInvariantList.isEmpty() || !Boolean.FALSE.equals(item.isPerishableProduct())){

                        EcomItemInvariant ecomItemInvariant = new EcomItemInvariant();

                        ecomItemInvariant.setItem_No(item.getNo());
                        ecomItemInvariant.setCode(item.getNo());
                        ecomItemInvariant.setUnitPriceHT(item.getUnitPriceHT());
                        ecomItemInvariant.setVATRate(item.getVATRate());
                        ecomItemInvariant.setUnitPriceTTC(item.getUnitPriceTTC());
                        ecomItemInvariant.setPercentAlcoholLabel(item.getPercentAlcoholLabel());
                        ecomItemInvariant.setSku(item.getNo());
                        ecomItemInvariant.setStock(item.getStock());
                        ecomItemInvariant.setYearCode(item.getYearCode());
                        ecomItemInvariant.setMaxAllowedQuantity(item.getMaxAllowedQuantity());
                        ecomItemInvariant.setRestriction(item.getRestriction());
                        ecomItemInvariant.setVATCode(item.getVATCode());
                        ecomItemInvariant.setLastUpdateDate(item.getLastUpdateDate());

                        List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?"+ "$filter=Item_No%20eq%20'" + ecomItemInvariant.getItem_No() + "'", authConfiguration);

                        if (variantAttributesList != null) {

                            Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                    .collect(Collectors.groupingBy(
                                            ItemAttribut::getType,
                                            Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                    ));

                            ecomItemInvariant.setListItemAttributes(groupedAttributes);

                        }

                        List<EcomItemInvariant> listVariants = new ArrayList<>();
                        listVariants.add(ecomItemInvariant);
                        item.setVariants(listVariants);
                    } else {

                        List<EcomItemInvariant> updatedVariants = ecomItemInvariantList.stream().map(variant -> {
                                variant.setLastUpdateDate(ZonedDateTime.parse(variant.getLastUpdateDate(), ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC)).plusHours(1).format(ITEM_DATE_FORMATTER));

                                List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?" + "$filter=Item_No%20eq%20'" + variant.getItem_No() + "'%20and%20Variant%20eq%20'" + HttpRequest.encodeUrl(variant.getCode())+ "'", authConfiguration);
                                if (variantAttributesList != null) {
                                    Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                            .collect(Collectors.groupingBy(
                                                    ItemAttribut::getType,
                                                    Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                            ));
                                    variant.setListItemAttributes(groupedAttributes);

                                }

                                return variant;
                        }).toList();

                        // The fetched list is refilled with the same, now updated objects and
                        // attached to the item.
                        ecomItemInvariantList.clear();
                        ecomItemInvariantList.addAll(updatedVariants);

                        item.setVariants(ecomItemInvariantList);

                    }

            return  item;
        }))
                .map(CompletableFuture::join)
                .collect(Collectors.toList());

    }



    /**
     * Returns raw image bytes from the beta base URL, with the same id used twice; example id 42
     * gives baseUrlBeta + "(42)/picture(42)/content". The id is inserted as given, and any
     * IOException from fetchImage reaches the caller.
     */
    public byte[] getPicture(String idPicture) throws IOException {

        return dataExchange.fetchImage(baseUrlBeta + "(" + idPicture + ")/picture(" + idPicture + ")/content", authConfiguration);
    }


    /**
     * Flattens one page of items into Invariant rows: one row per fetched variant when the list is
     * non-null and the flag equals false, otherwise one row built from the item. It runs on the
     * calling thread, fetches no pictures or attributes and does not pre-shift item dates, so
     * convertDateUTC applies the single one-hour shift. An empty variant list with a false flag
     * adds no rows for that item.
     */
    public List<Invariant> getListInvariant(int offset, int size){

        // Rows are added in item order, and in variant order within each item.
        List<Invariant> list = new ArrayList<>();

        List<EcomItem> ecomItemList = dataExchange.fetchItems(baseUrl + listItem + "?$top=" + size + "&$skip=" + offset, authConfiguration);

        if (ecomItemList == null){

            return Collections.emptyList();
        }

        ecomItemList.forEach(item -> {

            List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + item.getNo() + "'", authConfiguration);

            if (ecomItemInvariantList != null && Boolean.FALSE.equals(item.isPerishableProduct())) {

                ecomItemInvariantList.forEach(elt -> {
                    Invariant invariant1 = new Invariant();

                    invariant1.setItem_No(elt.getItem_No());
                    invariant1.setStock(elt.getStock());
                    invariant1.setSku(elt.getSku());
                    // convertDateUTC returns null for a date it cannot parse, so that row gets a
                    // null date instead of failing the call.
                    invariant1.setLastUpdateDate(convertDateUTC(elt.getLastUpdateDate()));
                    invariant1.setVATRate(elt.getVATRate());
                    invariant1.setUnitPriceHT(elt.getUnitPriceHT());
                    invariant1.setUnitPriceTTC(elt.getUnitPriceTTC());
                    // Quantity limit, restriction and VAT code come from the parent item here,
                    // while stock, SKU, prices and VAT rate come from the variant.
                    invariant1.setMaxAllowedQuantity(item.getMaxAllowedQuantity());
                    invariant1.setRestriction(item.getRestriction());
                    invariant1.setVATCode(item.getVATCode());
                    list.add(invariant1);
                });

            } else {
                Invariant invariant = new Invariant();
                invariant.setItem_No(item.getNo());
                invariant.setStock(item.getStock());
                // The item number serves as the SKU of the single row.
                invariant.setSku(item.getNo());
                invariant.setLastUpdateDate(convertDateUTC(item.getLastUpdateDate()));
                invariant.setVATRate(item.getVATRate());
                invariant.setUnitPriceHT(item.getUnitPriceHT());
                invariant.setUnitPriceTTC(item.getUnitPriceTTC());
                invariant.setMaxAllowedQuantity(item.getMaxAllowedQuantity());
                invariant.setRestriction(item.getRestriction());
                invariant.setVATCode(item.getVATCode());

                list.add(invariant);
            }


        });

        return list;
    }



    /**
     * Returns the Invariant rows of one item, built as in getListInvariant, or an empty list when
     * no item matches.
     */
    public List<Invariant> getListInvariantByNo(String noItem){

        List<Invariant> list = new ArrayList<>();

        EcomItem ecomItem = dataExchange.fetchItemByNum(baseUrl + listItem + "?" +"$filter=itemNo%20eq%20'" + escapeODataValue(noItem) +"'", authConfiguration);

        if (ecomItem == null){
            return Collections.emptyList();
        }

        // The variant query uses the fetched item's number, not the caller's text.
        List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + ecomItem.getNo() + "'", authConfiguration);


        if (ecomItemInvariantList != null && Boolean.FALSE.equals(ecomItem.isPerishableProduct())) {

            ecomItemInvariantList.forEach(elt -> {
                Invariant invariant1 = new Invariant();

                invariant1.setItem_No(elt.getItem_No());
                invariant1.setStock(elt.getStock());
                invariant1.setSku(elt.getSku());
                invariant1.setLastUpdateDate(convertDateUTC(elt.getLastUpdateDate()));
                invariant1.setVATRate(elt.getVATRate());
                invariant1.setUnitPriceHT(elt.getUnitPriceHT());
                invariant1.setUnitPriceTTC(elt.getUnitPriceTTC());
                // Unlike getListInvariant, every field of these rows, limits and VAT code
                // included, comes from the variant.
                invariant1.setMaxAllowedQuantity(elt.getMaxAllowedQuantity());
                invariant1.setRestriction(elt.getRestriction());
                invariant1.setVATCode(elt.getVATCode());
                list.add(invariant1);
            });

        } else {
            Invariant invariant = new Invariant();
            invariant.setItem_No(ecomItem.getNo());
            invariant.setStock(ecomItem.getStock());
            invariant.setSku(ecomItem.getNo());
            invariant.setLastUpdateDate(convertDateUTC(ecomItem.getLastUpdateDate()));
            invariant.setVATRate(ecomItem.getVATRate());
            invariant.setUnitPriceHT(ecomItem.getUnitPriceHT());
            invariant.setUnitPriceTTC(ecomItem.getUnitPriceTTC());
            invariant.setMaxAllowedQuantity(ecomItem.getMaxAllowedQuantity());
            invariant.setRestriction(ecomItem.getRestriction());
            invariant.setVATCode(ecomItem.getVATCode());

            list.add(invariant);
        }


        return list;
    }



    /**
     * Returns Invariant rows for one category's items whose Last_modification_date_api lies
     * between the two bounds, both inclusive through ge and le. A bound must be
     * yyyy-MM-dd'T'HH:mm:ss with an optional fraction of exactly three digits and a trailing Z;
     * anything else makes LocalDateTime.parse throw DateTimeParseException.
     */
    public List<Invariant> getListInvariantByStartAndEndDate(int offset, int size, String startDate, String endDate, String category){

        List<Invariant> list = new ArrayList<>();

        // The Z is matched as a literal and the text is read as a LocalDateTime, so no zone
        // conversion takes place.
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'");
        LocalDateTime startDateTime = LocalDateTime.parse(startDate, inputFormatter);
        LocalDateTime endDateTime = LocalDateTime.parse(endDate, inputFormatter);

        // Both bounds move one hour earlier, the reverse of the one-hour shift applied to dates
        // returned to callers.
        startDateTime = startDateTime.minusHours(1);
        endDateTime = endDateTime.minusHours(1);

        // When printing, the optional fraction is always written because LocalDateTime supports
        // nano-of-second: 2024-05-01T10:00:00Z becomes 2024-05-01T09:00:00.000Z.
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'");
        String formattedStartDate = outputFormatter.format(startDateTime);
        String formattedEndDate = outputFormatter.format(endDateTime);


        // The bounds go into the filter unquoted, as OData date-time literals, while the category
        // is escaped and quoted.
        List<EcomItem> ecomItemList = dataExchange.fetchItems(baseUrl + listItem + "?$top=" + size + "&$skip=" + offset + "&$filter=" + "Last_modification_date_api%20ge%20" + formattedStartDate + "%20and%20Last_modification_date_api%20le%20" + formattedEndDate + "%20and%20Ecom_Category%20eq%20'" + escapeODataValue(category) +"'", authConfiguration);

        if (ecomItemList == null){

            return Collections.emptyList();
        }

        // Rows are built as in getListInvariantByNo, with limits and VAT code taken from each
        // variant.
        ecomItemList.forEach(item -> {

            List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + item.getNo() + "'", authConfiguration);

            if (ecomItemInvariantList != null && Boolean.FALSE.equals(item.isPerishableProduct())) {

                ecomItemInvariantList.forEach(elt -> {
                    Invariant invariant1 = new Invariant();

                    invariant1.setItem_No(elt.getItem_No());
                    invariant1.setStock(elt.getStock());
                    invariant1.setSku(elt.getSku());
                    invariant1.setLastUpdateDate(convertDateUTC(elt.getLastUpdateDate()));
                    invariant1.setVATRate(elt.getVATRate());
                    invariant1.setUnitPriceHT(elt.getUnitPriceHT());
                    invariant1.setUnitPriceTTC(elt.getUnitPriceTTC());
                    invariant1.setMaxAllowedQuantity(elt.getMaxAllowedQuantity());
                    invariant1.setRestriction(elt.getRestriction());
                    invariant1.setVATCode(elt.getVATCode());
                    list.add(invariant1);
                });

            } else {
                Invariant invariant = new Invariant();
                invariant.setItem_No(item.getNo());
                invariant.setStock(item.getStock());
                invariant.setSku(item.getNo());
                invariant.setLastUpdateDate(convertDateUTC(item.getLastUpdateDate()));
                invariant.setVATRate(item.getVATRate());
                invariant.setUnitPriceHT(item.getUnitPriceHT());
                invariant.setUnitPriceTTC(item.getUnitPriceTTC());
                invariant.setMaxAllowedQuantity(item.getMaxAllowedQuantity());
                invariant.setRestriction(item.getRestriction());
                invariant.setVATCode(item.getVATCode());

                list.add(invariant);
            }
        });


        return list;
    }



    /**
     * Returns a page of items whose Last_modification_date_api lies between the bounds, with
     * picture and variants attached. Unlike the other date queries, the bounds are not shifted and
     * the items' own dates are not moved, but a built variant's update date moves one hour later
     * through convertDateUTC.
     */
    public List<EcomItem> findArticleByLastUpdateDate(int offset, int size, String startDate, String endDate, HttpServletRequest request){

        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'");
        LocalDateTime startDateTime = LocalDateTime.parse(startDate, inputFormatter);
        LocalDateTime endDateTime = LocalDateTime.parse(endDate, inputFormatter);

        // Re-formatting normalises the bounds: a bound without a fraction gains .000, as in
        // getListInvariantByStartAndEndDate.
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'");
        String formattedStartDate = outputFormatter.format(startDateTime);
        String formattedEndDate = outputFormatter.format(endDateTime);

        List<EcomItem> ecomItemList = dataExchange.fetchItems(baseUrl + listItem + "?$top=" + size + "&$skip=" + offset + "&$filter=" + "Last_modification_date_api%20ge%20" + formattedStartDate + "%20and%20Last_modification_date_api%20le%20" + formattedEndDate, authConfiguration);

        if (ecomItemList == null){
            return Collections.emptyList();
        }

            return ecomItemList.stream()
                    .map(item -> CompletableFuture.supplyAsync(() -> {
                        Picture picture = dataExchange.getPicture(host + "(" + item.getReferenceItem() + ")/picture", item, authConfiguration, request);
                        item.setPicture(picture);

                        List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + item.getNo() + "'", authConfiguration);

                        // This built-variant branch fetches no attributes, and its update date is
                        // null when convertDateUTC cannot parse the item's date.
                        if (ecomItemInvariantList == null || ecomItemInvariantList.isEmpty() || !Boolean.FALSE.equals(item.isPerishableProduct() )){

                            EcomItemInvariant ecomItemInvariant = new EcomItemInvariant();

                            ecomItemInvariant.setItem_No(item.getNo());
                            ecomItemInvariant.setCode(item.getNo());
                            ecomItemInvariant.setUnitPriceHT(item.getUnitPriceHT());
                            ecomItemInvariant.setVATRate(item.getVATRate());
                            ecomItemInvariant.setUnitPriceTTC(item.getUnitPriceTTC());
                            ecomItemInvariant.setPercentAlcoholLabel(item.getPercentAlcoholLabel());
                            ecomItemInvariant.setSku(item.getNo());
                            ecomItemInvariant.setStock(item.getStock());
                            ecomItemInvariant.setYearCode(item.getYearCode());
                            ecomItemInvariant.setMaxAllowedQuantity(item.getMaxAllowedQuantity());
                            ecomItemInvariant.setRestriction(item.getRestriction());
                            ecomItemInvariant.setVATCode(item.getVATCode());
                            ecomItemInvariant.setLastUpdateDate(convertDateUTC(item.getLastUpdateDate()));

                            List<EcomItemInvariant> listVariants = new ArrayList<>();
                            listVariants.add(ecomItemInvariant);
                            item.setVariants(listVariants);
                        } else {

                            // Fetched variants keep their dates unchanged here; only their
                            // attributes are filled in.
                            List<EcomItemInvariant> updatedVariants = ecomItemInvariantList.stream().map(variant -> {
                                List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?" + "$filter=Item_No%20eq%20'" + variant.getItem_No() + "'%20and%20Variant%20eq%20'" + HttpRequest.encodeUrl(variant.getCode())+ "'", authConfiguration);
                                if (variantAttributesList != null) {
                                    Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                            .collect(Collectors.groupingBy(
                                                    ItemAttribut::getType,
                                                    Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                            ));
                                    variant.setListItemAttributes(groupedAttributes);

                                }

                                return variant;
                            }).toList();

                            ecomItemInvariantList.clear();
                            ecomItemInvariantList.addAll(updatedVariants);

                            item.setVariants(ecomItemInvariantList);

                        }


                        return item;
                    }))
                    .map(CompletableFuture::join)
                    .collect(Collectors.toList());
    }

    /**
     * Asks the item collection's /$count resource with no filter, so no category or date range
     * narrows the count.
     */
    public int getCountArticlesService() {
        return dataExchange.getCountArticle(baseUrl + listItem + "/$count", authConfiguration);
    }



    /**
     * Returns a page of items whose Last_DateTime_Modified lies between the bounds, optionally
     * within one category, with item dates, variant dates and attributes handled as in
     * getArticles. Bounds are parsed and moved one hour earlier as in
     * getListInvariantByStartAndEndDate, so a malformed bound throws.
     */
    public List<EcomItem> findArticleByLastDateTimeModfied(int offset, int size, String startDate, String endDate, String category, HttpServletRequest request) {

        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'");
        LocalDateTime startDateTime = LocalDateTime.parse(startDate, inputFormatter);
        LocalDateTime endDateTime = LocalDateTime.parse(endDate, inputFormatter);

        startDateTime = startDateTime.minusHours(1);
        endDateTime = endDateTime.minusHours(1);

        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'");
        String formattedStartDate = outputFormatter.format(startDateTime);
        String formattedEndDate = outputFormatter.format(endDateTime);

        String url;

        // A null or empty category drops the category clause; category X appends
        // %20and%20Ecom_Category%20eq%20'X' to the date range.
        if (category != null && !category.isEmpty()) {
            url = baseUrl + listItem + "?$top=" + size + "&$skip=" + offset + "&$filter=" + "Last_DateTime_Modified%20ge%20" + formattedStartDate + "%20and%20Last_DateTime_Modified%20le%20" + formattedEndDate + "%20and%20Ecom_Category%20eq%20'" + escapeODataValue(category) + "'";
        } else {
            url = baseUrl + listItem + "?$top=" + size + "&$skip=" + offset + "&$filter=" + "Last_DateTime_Modified%20ge%20" + formattedStartDate + "%20and%20Last_DateTime_Modified%20le%20" + formattedEndDate;
        }

        List<EcomItem> ecomItemList = dataExchange.fetchItems(url, authConfiguration);

        if (ecomItemList == null) {
            return Collections.emptyList();
        }

        // Example: a caller bound of 10:00Z is sent as 09:00:00.000Z, and an item stored at 09:30Z
        // inside the range is returned as 10:30Z.
        ecomItemList.forEach(ecomItem -> {
            String dateStr = ecomItem.getLastDateTimeModified();
            ZonedDateTime dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));
            ZonedDateTime newDateTime = dateTime.plusHours(1);
            String newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);
            ecomItem.setLastDateTimeModified(newDateStr);

            dateStr = ecomItem.getLastUpdateDate();
            dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));
            newDateTime = dateTime.plusHours(1);
            newDateStr = newDateTime.format(ITEM_DATE_FORMATTER);
            ecomItem.setLastUpdateDate(newDateStr);
        });

        return ecomItemList.stream()
                .map(item -> CompletableFuture.supplyAsync(() -> {
                    Picture picture = dataExchange.getPicture(host + "(" + item.getReferenceItem() + ")/picture", item, authConfiguration, request);

                    item.setPicture(picture);

                    List<EcomItemInvariant> ecomItemInvariantList = dataExchange.fetchVariantItems(baseUrl + listItemVariant + "?" + "$filter=Item_No%20eq%20'" + item.getNo() + "'", authConfiguration);

                    if (ecomItemInvariantList == null || ecomItemInvariantList.isEmpty() || !Boolean.FALSE.equals(item.isPerishableProduct())) {
                        EcomItemInvariant ecomItemInvariant = new EcomItemInvariant();
                        ecomItemInvariant.setItem_No(item.getNo());
                        ecomItemInvariant.setCode(item.getNo());
                        ecomItemInvariant.setUnitPriceHT(item.getUnitPriceHT());
                        ecomItemInvariant.setVATRate(item.getVATRate());
                        ecomItemInvariant.setUnitPriceTTC(item.getUnitPriceTTC());
                        ecomItemInvariant.setPercentAlcoholLabel(item.getPercentAlcoholLabel());
                        ecomItemInvariant.setSku(item.getNo());
                        ecomItemInvariant.setStock(item.getStock());
                        ecomItemInvariant.setYearCode(item.getYearCode());
                        ecomItemInvariant.setMaxAllowedQuantity(item.getMaxAllowedQuantity());
                        ecomItemInvariant.setRestriction(item.getRestriction());
                        ecomItemInvariant.setVATCode(item.getVATCode());
                        ecomItemInvariant.setLastUpdateDate(item.getLastUpdateDate());

                        // Unlike the other list methods, the built variant's attributes are
                        // requested with a Variant clause too, using the item number as the
                        // variant code.
                        List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?"+ "$filter=Item_No%20eq%20'" + ecomItemInvariant.getItem_No() + "'%20and%20Variant%20eq%20'" + HttpRequest.encodeUrl(ecomItemInvariant.getCode())+ "'", authConfiguration);

                        if (variantAttributesList != null) {

                            Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                    .collect(Collectors.groupingBy(
                                            ItemAttribut::getType,
                                            Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                    ));

                            ecomItemInvariant.setListItemAttributes(groupedAttributes);

                        }


                        List<EcomItemInvariant> listVariants = new ArrayList<>();
                        listVariants.add(ecomItemInvariant);
                        item.setVariants(listVariants);

                    } else {
                        List<EcomItemInvariant> updatedVariants = ecomItemInvariantList.stream()
                                .map(variant -> {
                                    variant.setLastUpdateDate(ZonedDateTime.parse(variant.getLastUpdateDate(), ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC)).plusHours(1).format(ITEM_DATE_FORMATTER));
                                    List<ItemAttribut> variantAttributesList = dataExchange.fetchVariantItemAttributes(baseUrl + listAttributsVariant + "?" + "$filter=Item_No%20eq%20'" + variant.getItem_No() + "'%20and%20Variant%20eq%20'" + HttpRequest.encodeUrl(variant.getCode())+ "'", authConfiguration);
                                    if (variantAttributesList != null) {
                                        Map<String, List<String>> groupedAttributes = variantAttributesList.stream()
                                                .collect(Collectors.groupingBy(
                                                        ItemAttribut::getType,
                                                        Collectors.mapping(ItemAttribut::getDescription, Collectors.toList())
                                                ));
                                        variant.setListItemAttributes(groupedAttributes);
                                    }
                                    return variant;
                                })
                                .toList();

                        ecomItemInvariantList.clear();
                        ecomItemInvariantList.addAll(updatedVariants);
                        item.setVariants(ecomItemInvariantList);
                    }

                    return item;
                }))
                .map(CompletableFuture::join)
                .collect(Collectors.toList());
    }

    /**
     * Sends the patch to the single item addressed by its itemNo key and returns the component's
     * HttpResponse. Example: code A'1 gives listItem + "(itemNo='A''1')".
     */
    public HttpResponse updateLinkArticle(final PatchArticle patchArticle, final String code) {
        return dataExchange.updateLinkArticle(baseUrl + listItem + "(itemNo='" + escapeODataValue(code) + "')", authConfiguration, patchArticle);
    }


    /**
     * This adds one hour to an item or variant date, read and printed with ITEM_DATE_FORMATTER.
     * When the text does not match, it logs to stderr and returns null. A null input makes
     * ZonedDateTime.parse throw NullPointerException, which is not caught here.
     */
    private String convertDateUTC(String dateStr){

        try {
           ZonedDateTime dateTime = ZonedDateTime.parse(dateStr, ITEM_DATE_FORMATTER.withZone(ZoneOffset.UTC));
           ZonedDateTime newDateTime = dateTime.plusHours(1);
           return newDateTime.format(ITEM_DATE_FORMATTER);
       }catch (DateTimeParseException e) {
           // Because the exception is caught here, callers such as the Invariant builders keep
           // going and store null for this date.
           System.err.println("Erreur lors de la conversion de la date : " + e.getMessage());
           // Gérer l'erreur ou retourner null en fonction de vos besoins
           return null;
       }

    }


    // Doubles single quotes so that a caller's value stays inside an OData string literal
    private String escapeODataValue(String value){
        // Example: O'Neil becomes O''Neil; a null value returns null, which the callers' string
        // concatenation turns into the text null.
        return value == null ? null : value.replace("'", "''");
    }


}
