package com.games.yikegames.logic.model

import java.io.Serializable

/**
 * A category or home group with its games. The first 12 parameters are the positional order;
 * the names after the fields are the ones some screens pass, copied by init into their field.
 * style_type "-2" marks an ad row.
 */
class CategoryBean(
    var icon: String? = null,
    var list: MutableList<GoodsBean> = ArrayList(),
    var title_class: String = "",
    var describe_class: String? = null,
    var groupPosition: Int = 0,
    var isShowMoreRefresh: Boolean = false,
    var name: String? = null,
    var name_en: String? = null,
    var cover: String? = null,
    var style_type: String? = null,
    var id: Int = 0,
    var rule: String = "",
    var title_class_en: String? = null,
    var newType: String = "",
    var gid: String? = null,
    var pageIndex: Int? = null,
    var hasMore: Boolean? = null,
    var limit: Int? = null,
    var category_number: Int = 0,
    var select: Boolean = false,
    var sort: Int = 0,
    var ad_index: Int = 0,
    var index: Int = 0,
    title: String? = null, title_en: String? = null, name_code: String? = null,
    categoryName: String? = null, categoryNameEn: String? = null, style: Int? = null,
) : Serializable {
    val isSelect: Boolean get() = select

    init {
        if (title != null) this.title_class = title
        this.title_class_en = title_class_en ?: title_en
        this.name = name ?: categoryName
        this.name_en = name_en ?: name_code ?: categoryNameEn
        if (style != null) this.style_type = style_type ?: style.toString()
    }
}
