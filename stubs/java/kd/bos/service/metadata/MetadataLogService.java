/*
 * Stand-in for the platform's kd.bos.service.metadata.MetadataLogService: the metadata log service; the
 * project only looks it up (ServiceFactory has no implementation of it and gives null).
 */
package kd.bos.service.metadata;

public interface MetadataLogService {
}
