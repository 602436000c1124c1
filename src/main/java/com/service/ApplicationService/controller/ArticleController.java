/*
 * Maps the /api routes one to one onto ArticleService and adds no logic beyond turning a missing
 * item into 404. On the paged routes, offset and size are required ints, so Spring answers 400
 * before the service runs when one is absent or isn't a number. Path variables arrive decoded, so
 * a quote in a number or code reaches the service raw. The servlet request is handed on only on
 * routes that return EcomItem, because ArticleComponent.getPicture builds picture urls from it.
 */
package com.service.ApplicationService.controller;

import com.service.ApplicationService.model.EcomItem;
import com.service.ApplicationService.model.Invariant;
import com.service.ApplicationService.model.PatchArticle;
import com.service.ApplicationService.model.http.HttpResponse;
import com.service.ApplicationService.service.ArticleService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ArticleController {

    private final ArticleService articleService;

    public ArticleController(ArticleService articleService) {
        this.articleService = articleService;
    }

    @GetMapping("/articles")
    public List<EcomItem> getArticles(@RequestParam int offset, @RequestParam int size, HttpServletRequest request) {
        return articleService.getArticles(offset, size, request);
    }

    @GetMapping("/articles/count")
    public int getCountArticles() {
        // The count is written as a bare JSON number, not as an object.
        return articleService.getCountArticlesService();
    }

    @GetMapping("/articles/{no}")
    public ResponseEntity<EcomItem> findArticleByNo(@PathVariable String no, HttpServletRequest request) {
        // ResponseEntity.of answers 404 with no body for an empty Optional, so a null from the
        // service never comes out as 200 with null.
        return ResponseEntity.of(Optional.ofNullable(articleService.findArticleByNo(no, request)));
    }

    @GetMapping("/articles/category/{code}")
    public List<EcomItem> findArticleByCategorie(@RequestParam int offset, @RequestParam int size, @PathVariable String code, HttpServletRequest request) {
        return articleService.findArticleByCategorie(offset, size, code, request);
    }

    @GetMapping("/articles/manufacturer/{code}")
    public List<EcomItem> findArticleByManufacture(@RequestParam int offset, @RequestParam int size, @PathVariable String code, HttpServletRequest request) {
        return articleService.findArticleByManufacture(offset, size, code, request);
    }

    @GetMapping("/articles/last-update")
    public List<EcomItem> findArticleByLastUpdateDate(@RequestParam int offset, @RequestParam int size, @RequestParam String startDate,
                                                      @RequestParam String endDate, HttpServletRequest request) {
        return articleService.findArticleByLastUpdateDate(offset, size, startDate, endDate, request);
    }

    @GetMapping("/articles/last-modified")
    public List<EcomItem> findArticleByLastDateTimeModfied(@RequestParam int offset, @RequestParam int size, @RequestParam String startDate,
                                                           @RequestParam String endDate, @RequestParam(required = false) String category,
                                                           HttpServletRequest request) {
        // category is the only optional parameter here; when it is absent the service gets null.
        return articleService.findArticleByLastDateTimeModfied(offset, size, startDate, endDate, category, request);
    }

    @GetMapping("/articles/picture/{id}")
    public byte[] getPicture(@PathVariable String id) throws IOException {
        // Serves the bytes that picture urls point at. An IOException from the service goes to
        // Spring's error handling, not into an empty body.
        return articleService.getPicture(id);
    }

    @PatchMapping("/articles/{code}/link")
    public HttpResponse updateLinkArticle(@RequestBody PatchArticle patchArticle, @PathVariable String code) {
        // Jackson binds the body through PatchArticle's Ecom_Link name. This route answers 200
        // even when the ERP refused; the ERP's own status and body travel inside the returned
        // HttpResponse.
        return articleService.updateLinkArticle(patchArticle, code);
    }

    @GetMapping("/invariants")
    public List<Invariant> getListInvariant(@RequestParam int offset, @RequestParam int size) {
        return articleService.getListInvariant(offset, size);
    }

    @GetMapping("/invariants/{no}")
    public List<Invariant> getListInvariantByNo(@PathVariable String no) {
        // Takes no offset or size, unlike the paged routes, and returns the invariants of the one
        // item.
        return articleService.getListInvariantByNo(no);
    }

    @GetMapping("/invariants/date")
    public List<Invariant> getListInvariantByStartAndEndDate(@RequestParam int offset, @RequestParam int size, @RequestParam String startDate,
                                                            @RequestParam String endDate, @RequestParam String category) {
        // category is required here, unlike on /articles/last-modified.
        return articleService.getListInvariantByStartAndEndDate(offset, size, startDate, endDate, category);
    }
}
