/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.common.entity;

public class Page<T> extends com.baomidou.mybatisplus.extension.plugins.pagination.Page<T> {

    public Page() {
    }

    public Page(long current, long size) {
        super(current, size);
    }
}
