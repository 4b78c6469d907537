/*
 * Stand-in for the Schema Registry client class of the same name, which no registry here serves:
 * a .proto schema, parsed with Wire's .proto parser and built into protobuf descriptors.
 * Imports and map fields are not supported.
 */
package io.confluent.kafka.schemaregistry.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.squareup.wire.Syntax;
import com.squareup.wire.schema.Field;
import com.squareup.wire.schema.Location;
import com.squareup.wire.schema.internal.parser.EnumElement;
import com.squareup.wire.schema.internal.parser.FieldElement;
import com.squareup.wire.schema.internal.parser.MessageElement;
import com.squareup.wire.schema.internal.parser.ProtoFileElement;
import com.squareup.wire.schema.internal.parser.ProtoParser;
import com.squareup.wire.schema.internal.parser.TypeElement;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ProtobufSchema implements ParsedSchema {

  public static final String TYPE = "PROTOBUF";

  private static final Set<String> SCALARS = Set.of("double", "float", "int64", "uint64", "int32",
      "fixed64", "fixed32", "bool", "string", "bytes", "uint32", "sfixed32", "sfixed64", "sint32", "sint64");

  private final String text;
  private final FileDescriptor file;

  public ProtobufSchema(String schemaString) {
    this.text = schemaString;
    ProtoFileElement element = ProtoParser.Companion.parse(Location.Companion.get("schema.proto"), schemaString);
    FileDescriptorProto.Builder proto = FileDescriptorProto.newBuilder()
        .setName("schema.proto")
        .setSyntax(element.getSyntax() == Syntax.PROTO_3 ? "proto3" : "proto2");
    if (element.getPackageName() != null) {
      proto.setPackage(element.getPackageName());
    }
    for (TypeElement type : element.getTypes()) {
      if (type instanceof MessageElement message) {
        proto.addMessageType(message(message));
      } else if (type instanceof EnumElement enumElement) {
        proto.addEnumType(enumType(enumElement));
      }
    }
    try {
      this.file = FileDescriptor.buildFrom(proto.build(), new FileDescriptor[0]);
    } catch (Descriptors.DescriptorValidationException e) {
      throw new IllegalArgumentException("Not a usable .proto schema: " + e.getMessage(), e);
    }
  }

  /** The message type at the given indexes: top-level, then nested. */
  public Descriptor toDescriptor(List<Integer> indexes) {
    Descriptor descriptor = file.getMessageTypes().get(indexes.get(0));
    for (int i = 1; i < indexes.size(); i++) {
      descriptor = descriptor.getNestedTypes().get(indexes.get(i));
    }
    return descriptor;
  }

  @Override
  public String schemaType() {
    return TYPE;
  }

  /**
   * Returns the text exactly as it was given. The Schema Registry class instead returns the schema
   * reformatted from its parsed form.
   */
  @Override
  public String canonicalString() {
    return text;
  }

  private static DescriptorProto message(MessageElement message) {
    DescriptorProto.Builder proto = DescriptorProto.newBuilder().setName(message.getName());
    List<FieldElement> fields = new ArrayList<>(message.getFields());
    // Oneof members become plain fields with no oneof index, so the descriptor has no oneof and
    // those fields can all be set together. The Schema Registry class keeps the oneof.
    message.getOneOfs().forEach(oneOf -> fields.addAll(oneOf.getFields()));
    for (FieldElement field : fields) {
      // Field options and default values in the text are dropped here, unlike the Schema Registry
      // class.
      FieldDescriptorProto.Builder fieldProto = FieldDescriptorProto.newBuilder()
          .setName(field.getName())
          .setNumber(field.getTag())
          .setLabel(field.getLabel() == Field.Label.REPEATED ? FieldDescriptorProto.Label.LABEL_REPEATED
              : field.getLabel() == Field.Label.REQUIRED ? FieldDescriptorProto.Label.LABEL_REQUIRED
              : FieldDescriptorProto.Label.LABEL_OPTIONAL);
      if (SCALARS.contains(field.getType())) {
        fieldProto.setType(FieldDescriptorProto.Type.valueOf("TYPE_" + field.getType().toUpperCase(Locale.ROOT)));
      } else {
        fieldProto.setTypeName(field.getType());
      }
      proto.addField(fieldProto);
    }
    for (TypeElement nested : message.getNestedTypes()) {
      if (nested instanceof MessageElement nestedMessage) {
        proto.addNestedType(message(nestedMessage));
      } else if (nested instanceof EnumElement nestedEnum) {
        proto.addEnumType(enumType(nestedEnum));
      }
    }
    return proto.build();
  }

  private static EnumDescriptorProto enumType(EnumElement element) {
    EnumDescriptorProto.Builder proto = EnumDescriptorProto.newBuilder().setName(element.getName());
    element.getConstants().forEach(constant -> proto.addValue(
        EnumValueDescriptorProto.newBuilder().setName(constant.getName()).setNumber(constant.getTag())));
    return proto.build();
  }
}
