/*
 * An object keeps only its var fields. The extra constructor names are plain parameters that init
 * reads once and does not store. Serialization therefore carries only the fields, and fields that
 * init does not touch, such as channel, source or start_type, take only their own parameter.
 */
package com.games.yikegames.logic.model

import java.io.Serializable

/**
 * Tracking params carried by a game into its click, exposure and start events. The first 22
 * parameters are the positional order; screens that build it with named arguments use the other
 * names below the fields, and init copies each into the field it stands for (a field already given
 * wins).
 */
class ShenceDetailBean(
    var category_id: String? = null,
    var tab_name: String? = null,
    var category_number: Int? = null,
    var group_number: Int? = null,
    var group_id: String? = null,
    var group_name: String? = null,
    var group_rank_position: String? = null,
    var category_rank_position: String? = null,
    var is_from_search: Boolean? = null,
    var search_query: String? = null,
    var current_page: String? = null,
    var previous_page: String? = null,
    var channel: String? = null,
    var activity_source: String? = null,
    var multlang: String? = null,
    var adseq: String? = null,
    var start_type: String? = null,
    var mark_name: String? = null,
    var game_name: String? = null,
    var type: String? = null,
    var rule: String? = null,
    var share_source: String? = null,
    var source: String? = null,
    cid: String? = null, gameId: String? = null, predictId: String? = null, previousz_page_id: String? = null, name: String? = null,
    group_title: String? = null, categoryName: String? = null, category: String? = null, gameName: String? = null,
    gameNumber: Int? = null, categoryNumber: Int? = null, group_position: Int? = null,
    mid: String? = null, tagIdAll: String? = null, groupId: String? = null, cate_inventory: String? = null,
    tagNameAll: String? = null, groupName: String? = null, groupTitle: String? = null, inventory_game_id: String? = null,
    position: String? = null, tagCatIdAll: String? = null, tagName: String? = null, operation_id: String? = null, pagespot: String? = null,
    gameSort: String? = null, isFullScreen: Boolean? = null, searchValue: String? = null,
    contentId: String? = null, currentPage: String? = null, pageName: String? = null, currentPageId: String? = null,
    last_element_type: String? = null, pageTriggerSources: String? = null, adtypelevel: String? = null,
    contentIdLast: String? = null, previousPage: String? = null, currentPageTitle: String? = null,
    custom_page: String? = null, pageDestination: String? = null, adtype: String? = null,
    contentNameLast: String? = null, title: String? = null, recomPageClickitem: String? = null,
    element_name: String? = null, nameEn: String? = null, gameCode: String? = null,
    contentType: String? = null, group_name_en: String? = null, mname: String? = null, allowLeavePageType: String? = null,
    popup_type: String? = null, pageTriggerStyle: String? = null, pageTitle: String? = null,
    contentImagePosition: String? = null, recommendType: String? = null,
) : Serializable {
    // Each line takes the first non-null value in the order written, starting with the field
    // itself, and ignores the aliases after it. Example: ShenceDetailBean(gameId = "7", name =
    // "x") leaves category_id null as passed, so gameId gives "7" and name is never read.
    init {
        this.category_id = category_id ?: cid ?: gameId ?: predictId ?: previousz_page_id ?: name
        this.tab_name = tab_name ?: group_title ?: categoryName ?: category ?: gameName
        // gameNumber and categoryNumber fill category_number, checked in that order after the
        // field itself.
        this.category_number = category_number ?: gameNumber ?: categoryNumber
        this.group_number = group_number ?: group_position
        this.group_id = group_id ?: mid ?: tagIdAll ?: groupId ?: cate_inventory
        this.group_name = group_name ?: tagNameAll ?: groupName ?: groupTitle ?: inventory_game_id
        this.group_rank_position = group_rank_position ?: position ?: tagCatIdAll ?: tagName ?: operation_id ?: pagespot
        this.category_rank_position = category_rank_position ?: gameSort
        // isFullScreen = false sets is_from_search to false, not null, because only null falls
        // through to the next candidate.
        this.is_from_search = is_from_search ?: isFullScreen
        this.search_query = search_query ?: searchValue
        // Example: with current_page and contentId null and currentPage "home", current_page
        // becomes "home" and pageName and the rest are ignored.
        this.current_page = current_page ?: contentId ?: currentPage ?: pageName ?: currentPageId ?: last_element_type
            ?: pageTriggerSources ?: adtypelevel
        this.previous_page = previous_page ?: contentIdLast ?: previousPage ?: currentPageTitle ?: custom_page
            ?: pageDestination ?: adtype
        this.game_name = game_name ?: contentNameLast ?: title ?: recomPageClickitem ?: element_name ?: nameEn
            ?: gameCode
        this.type = type ?: contentType ?: group_name_en ?: mname ?: allowLeavePageType ?: popup_type
            ?: pageTriggerStyle ?: pageTitle
        // When every candidate is null the field stays null; init supplies no default string.
        this.rule = rule ?: contentImagePosition ?: recommendType
    }
}
