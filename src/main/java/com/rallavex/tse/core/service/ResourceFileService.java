/*
 * Stores resource files as a metadata row plus ordered binary chunk rows, and reads them back.
 * Saving writes the metadata first so that an id exists. Then, only when an upload is given, it
 * drops the file's old chunks and splits the new bytes into fixed-size pieces numbered by seq.
 * Reading returns an iterator that fetches one chunk per step in seq order, and deleting removes
 * the chunks before the metadata row.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.tse.common.dao.mapper.ResourceFileChunkMapper;
import com.rallavex.tse.common.dao.mapper.ResourceFileMapper;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.model.ResourceFileChunk;
import com.rallavex.tse.core.service.query.PagerResourceQuery;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ResourceFileService {

    /** The content is stored in chunks of 1 MiB, in order of seq. */
    private static final int CHUNK_SIZE = 1024 * 1024;

    @Resource
    private ResourceFileMapper resourceFileMapper;

    @Resource
    private ResourceFileChunkMapper resourceFileChunkMapper;

    /**
     * Each filter applies only when its query value is non-blank, so an empty query pages through
     * all files, newest id first; likeName matches any part of the name.
     */
    public Page<ResourceFile> listResourceFile(Page<ResourceFile> page, PagerResourceQuery query) {
        return resourceFileMapper.selectPage(page, new LambdaQueryWrapper<ResourceFile>()
                .eq(StringUtils.isNotBlank(query.getTenantId()), ResourceFile::getTenantId, query.getTenantId())
                .eq(StringUtils.isNotBlank(query.getCode()), ResourceFile::getCode, query.getCode())
                .like(StringUtils.isNotBlank(query.getLikeName()), ResourceFile::getName, query.getLikeName())
                .orderByDesc(ResourceFile::getId));
    }

    /**
     * Runs in one transaction, so a failure while reading the upload or inserting any chunk rolls
     * back the metadata and chunk changes together.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveResourceFile(ResourceFile resourceFile, MultipartFile file) throws IOException {
        // A null id means a new file; the insert fills the generated id into resourceFile, and the
        // chunks below need that id as fileId.
        if (resourceFile.getId() == null) {
            resourceFileMapper.insert(resourceFile);
        } else {
            resourceFileMapper.updateById(resourceFile);
        }
        // Without an upload only the metadata changes, and the stored chunks stay as they are.
        if (file == null) {
            return;
        }
        // Old chunks are removed first so that a shorter new file leaves no stale trailing chunks
        // with higher seq.
        deleteChunks(resourceFile.getId());
        byte[] content = file.getBytes();
        // Example: a 2,621,440-byte upload (2.5 MiB) gives seq 0 and seq 1 with 1,048,576 bytes
        // each and seq 2 with the last 524,288 bytes; an empty upload gives no chunks at all.
        for (int seq = 0; seq * CHUNK_SIZE < content.length; seq++) {
            ResourceFileChunk chunk = new ResourceFileChunk();
            chunk.setFileId(resourceFile.getId());
            chunk.setSeq(seq);
            chunk.setContent(Arrays.copyOfRange(content, seq * CHUNK_SIZE, Math.min(content.length, (seq + 1) * CHUNK_SIZE)));
            resourceFileChunkMapper.insert(chunk);
        }
    }

    public ResourceFile getResourceFile(String tenantId, String code) {
        return resourceFileMapper.selectOne(new LambdaQueryWrapper<ResourceFile>()
                .eq(ResourceFile::getTenantId, tenantId)
                .eq(ResourceFile::getCode, code));
    }

    /**
     * Only the chunk ids are loaded up front, ordered by seq; each next() call reads one chunk
     * row, so a large file is never held in memory whole. A file with no chunks yields an empty
     * iterator.
     */
    public Iterator<byte[]> getResourceFileContent(Long id) {
        List<Long> chunkIds = resourceFileChunkMapper.selectObjs(new LambdaQueryWrapper<ResourceFileChunk>()
                .select(ResourceFileChunk::getId)
                .eq(ResourceFileChunk::getFileId, id)
                .orderByAsc(ResourceFileChunk::getSeq));
        Iterator<Long> ids = chunkIds.iterator();
        return new Iterator<byte[]>() {
            @Override
            public boolean hasNext() {
                return ids.hasNext();
            }

            @Override
            public byte[] next() {
                return resourceFileChunkMapper.selectById(ids.next()).getContent();
            }
        };
    }

    /**
     * Chunks are deleted before the file row, inside one transaction; returns the count of file
     * rows deleted, which is 0 when the id did not exist.
     */
    @Transactional(rollbackFor = Exception.class)
    public Integer delete(Long id) {
        deleteChunks(id);
        return resourceFileMapper.deleteById(id);
    }

    private void deleteChunks(Long fileId) {
        resourceFileChunkMapper.delete(new LambdaQueryWrapper<ResourceFileChunk>().eq(ResourceFileChunk::getFileId, fileId));
    }
}
